#!/usr/bin/env bash
# Unpacks the support library's AARs and runs aapt over the app's and their resources.
# Called by pom.xml in generate-sources: $1 is the AARs' paths (':'-separated), $2 framework-res.apk.
# Gives target/generated-sources/r (R classes), target/resources.ap_ (resources, manifest, assets),
# the AARs' classes in target/classes, and Robolectric's test_config.properties.
set -euo pipefail
target=target
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
IFS=':' read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    # Two AARs share the name runtime-1.1.1.aar, so the folder keeps the repository path.
    dir="$target/aars/$(echo "${aar%.aar}" | sed 's#.*/repository/##; s#/#_#g')"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" 'classes.jar' 'res/*' -d "$dir" || true
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$2" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

echo "android_resource_apk=$(pwd)/$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
