#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths, compiles the app's
# and the libraries' resources with Debian's aapt, and points Robolectric at the result.
# Usage: prepare-android.sh <basedir> <target>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes" "$target/merged-assets"

res=()
packages=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
        dir=$work/$name
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ "$scope" = main ] && [ -d "$dir/res" ] || continue
        # aapt v1 reads neither AGP's <id/> form, nor android:lStar, nor values for API 30+ (the
        # libraries' newer layouts use only attributes it knows, and Glance needs them).
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' ! -name 'layout-*' -exec rm -rf {} +
        { grep -rlE '<id name=|lStar' "$dir/res" || true; } | xargs -r sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d'
        res+=(-S "$dir/res")
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        if [ -s "$dir/R.txt" ] && [ "$package" != androidx.lifecycle.runtime ]; then
            packages+=("$package")
        fi
    done
    rm -rf "$out/META-INF/versions" "$out/module-info.class"
done

aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" -F "$target/resources.ap_" -m -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The checked-in R classes keep their ids.
rm -f "$gen/app/velsatec/entro/R.java" "$gen/androidx/lifecycle/runtime/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/merged-assets
android_custom_package=app.velsatec.entro
PROPS
