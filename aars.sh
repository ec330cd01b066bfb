#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml): unpacks every AAR that
# maven-dependency-plugin copied, puts its classes on the class path, merges the assets, runs
# Debian's aapt once to make R for the app and each library and the resource apk, and writes
# Robolectric's test_config.properties.
set -euo pipefail
aars=$1
gen=$2
base=$(cd "$(dirname "$0")" && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/assets" "$gen"
mkdir -p "$target/aar" "$target/assets" "$target/classes" "$target/test-classes" "$gen"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    classes=$target/classes
    case "$name" in androidx.test*) classes=$target/test-classes ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# The app's own assets go last, so they win over the libraries'.
cp -r "$base/src/main/assets/." "$target/assets/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$target/assets" -I "$framework" -J "$gen" \
    -F "$target/resources.ap_" --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=ru.telroria.metals
PROPS
