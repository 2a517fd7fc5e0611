#!/usr/bin/env bash
# Android packaging steps that Maven has no plugin for, run in generate-sources:
#  - unzips each AAR's classes (classes.jar, libs/*.jar) into target/classes, and those of the
#    test-only AARs into target/test-classes, so both class paths hold them;
#  - links the app's manifest and res/ with every library's res/ through Debian's aapt, making the
#    R classes and target/resources.ap_;
#  - tells Robolectric where the manifest and the resource package are.
# Usage: tools/android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
target=$2
work="$target/aar-unpacked"
gen="$target/generated-sources/aapt"
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()

# $1 = the AAR, $2 = the class folder its classes go to, $3 = "res" to link its resources
unpack() {
    local dir="$work/$(basename "$1" .aar)" jar
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ "$3" = res ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        # aapt reads neither aapt2's <id name="x"/> nor android:lStar (framework-res.apk is API 29).
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes" res
done
for aar in "$target"/aars/test/*.aar; do
    if [ ! -f "$target/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes" no; fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brirovex.reader
PROPS
