#!/usr/bin/env bash
# Unpacks each AAR that the build copied (its classes go into the classes folder, on every class
# path), then makes R for the app and for each library package, the resource table with the
# assets, and the test_config.properties that points Robolectric at them. Run by the build
# (generate-sources).
set -euo pipefail
target="${1:-target}"
for file in "$target"/aars/*.aar; do
    dir="${file%.aar}"
    if [ ! -f "$dir/.unpacked" ]; then
        mkdir -p "$dir" "$target/classes"
        unzip -q -o "$file" -d "$dir"
        [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
        touch "$dir/.unpacked"
    fi
done
res_args=()
packages=()
for aar in "$target"/aars/*/; do
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r" src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target")/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mivorio.dev385961.app363321
PROPS
