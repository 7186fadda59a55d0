#!/usr/bin/env bash
# Unpacks the AARs' classes into target/classes and runs Debian's aapt once over the app's res and every AAR's
# res: R.java for the app and every library package, and the resource apk that Robolectric loads.
# Usage: aar.sh <target dir> <app's src/main>
set -euo pipefail
target=$1
main=$(cd "$2" && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
# Nothing to do while the resource apk is newer than every input.
if [ -f "$target/resources.ap_" ] && [ -f "$target/classes/com/android/tools/test_config.properties" ] &&
    [ -z "$(find "$main/res" "$main/AndroidManifest.xml" "$target/aar-files" "$0" -newer "$target/resources.ap_" | head -1)" ]; then
    exit 0
fi
rm -rf "$target/res" "$target/aars"
mkdir -p "$target/aars" "$target/res"
for file in "$target"/aar-files/*.aar; do
    unzip -qo "$file" -d "$target/aars/$(basename "$file" .aar)"
done
res_args=(-S "$main/res")
packages=()
for aar in "$target"/aars/*/; do
    name=$(basename "$aar")
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt (v1) reads neither <id name=..>, formats on android: attrs, nor forward @id references.
        cp -r "$aar/res" "$target/res/$name"
        find "$target/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/(<attr) format="[^"]*" (name="android:[^"]*")/\1 \2/g' \
            -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
        find "$target/res/$name" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        res_args+=(-S "$target/res/$name")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$extra"
mkdir -p "$target/classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$main/AndroidManifest.xml" \
    > "$target/classes/com/android/tools/test_config.properties"
