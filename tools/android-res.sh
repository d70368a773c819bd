#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (app) and target/test-aars (tests):
# their classes go onto the class path, their res next to the app's into aapt, which makes
# R for the app and every library and the resource apk that Robolectric loads.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
U=$T/aar-unpacked
mkdir -p $T/classes $T/test-classes $U $T/generated-sources/r $T/generated-test-resources/com/android/tools

unpack() { # $1 = aar, $2 = classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$U/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        # aapt 1 knows neither the <id name=""/> shorthand nor android:lStar (API 31)
        [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' | while read -r f; do
            sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                   -e '/<attr name="android:lStar"\s*\/>/d' "$f"
        done || true
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    return 0
}

RES_ARGS=(-S src/main/res)
PACKAGES=()
for aar in $T/aars/*.aar; do
    unpack "$aar" $T/classes
    dir=$U/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES_ARGS+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $T/test-aars/*.aar; do
    [ -f "$aar" ] && unpack "$aar" $T/test-classes
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_

# core reads ColorStateListItem_android_lStar: the same index as ColorStateListItem_lStar
find $T/generated-sources/r -name R.java | while read -r f; do
    sed -i 's|^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar = \2;|' "$f"
done

cat > $T/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalvonor.healthy
PROPS
