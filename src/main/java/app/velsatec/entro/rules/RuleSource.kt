/*
 * Lists the published sources behind the app's hard-coded date rules, each with a display title
 * and a url. The constants carry no logic. Documents points here for its validity figures, and
 * other rule objects cite matching decrees in their own docs.
 */
package app.velsatec.entro.rules

/** Sources for the rules the app hard-codes. */
enum class RuleSource(val title: String, val url: String) {
    CdsArt80("Codice della Strada, art. 80 (ACI)", "https://aci.gov.it/codice-della-strada/art-80/"),
    MitRevisione("MIT, revisione periodica dei veicoli", "https://www.mit.gov.it/revisione-periodica-veicoli"),
    BolloLazio("Regione Lazio, tassa automobilistica: pagamenti", "https://regione.lazio.it/tributi-regionali/tassa-automobilistica/pagamenti"),
    BolloPiemonte("Regione Piemonte, bollo auto: quando pagare", "https://www.regione.piemonte.it/web/temi/tributi/tassa-automobilistica-bollo-auto/bollo-auto-quando-pagare"),
    /**
     * Matches the decree RcAuto cites for its 15-day grace window.
     */
    RcNormattiva("D.Lgs. 209/2005, art. 170-bis (Normattiva)", "https://www.normattiva.it/eli/id/2005/10/13/005G0233"),
    CdsArt126("Codice della Strada, art. 126 (ACI)", "https://aci.gov.it/codice-della-strada/art-126/"),
    CieInterno("Ministero dell'Interno, CIE: validità", "https://www.cartaidentita.interno.gov.it/en/request-cie/release-and-renew-minors/"),
    Passaporto("Polizia di Stato, passaporto: validità", "https://poliziadistato.it/articolo/pdf/190"),
    TesseraSanitaria("Regione Piemonte, tessera sanitaria (PDF)", "https://servizi.regione.piemonte.it/media/1923/download"),
    /**
     * Matches the decree Boiler cites for its inspection intervals.
     */
    Dpr74("DPR 74/2013, Allegato A (controllo efficienza energetica)", "https://www.normattiva.it/uri-res/N2Ls?urn:nir:stato:decreto.del.presidente.della.repubblica:2013-04-16;74"),
}
