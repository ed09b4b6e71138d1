package app.velsatec.entro.reminders

/** Device maker families. */
enum class Oem { SAMSUNG, XIAOMI, HUAWEI, ONEPLUS, OPPO, OTHER }
