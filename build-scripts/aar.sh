#!/bin/bash
# Unpacks each AAR that Maven copied ($1): its classes into target/classes, its resources for aapt.
# aapt then builds R (into $2), target/resources.ap_ and the config through which Robolectric finds
# the app. androidx.core's R is src/main/java/androidx/core/R.java, so aapt writes none for it.
set -e
aars=$1
gen=$2
target=$(dirname "$aars")
base=$(dirname "$target")
rm -rf "$aars/x" "$gen"
mkdir -p "$aars/x" "$gen" "$target/classes/com/android/tools"
res=()
packages=()
for aar in "$aars"/*.aar; do
    dir="$aars/x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.core ]; then
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bravifen.silencer
PROPS
