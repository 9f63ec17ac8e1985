#!/usr/bin/env bash
# The Android build steps that Maven lacks: puts the classes of every AAR dependency where the
# compilers and surefire see them, and makes R.java and the resource package that Robolectric
# loads, with Debian's aapt. Arguments: the target folder and framework-res.apk.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-libs" "$target/generated-sources/r" "$target/robolectric/com/android/tools"
resdirs=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o -p "$aar" classes.jar > "$target/aar-libs/$name.jar"
    unzip -q -o "$target/aar-libs/$name.jar" -d "$target/classes"
    # Libraries that read their own view ids at run time get an R from the same aapt run; this
    # aapt knows no <id> tag, so their ids are written again from R.txt
    case "$name" in
        glide-*|lifecycle-runtime-2*|lifecycle-viewmodel-2*|savedstate-1*|activity-1*|fragment-1*)
            lib="$target/aar-libs/$name"
            rm -rf "$lib" && mkdir -p "$lib/res/values"
            unzip -q -o "$aar" R.txt AndroidManifest.xml -d "$lib"
            { echo '<resources>'
              awk '$2 == "id" { printf "    <item type=\"id\" name=\"%s\"/>\n", $3 }' "$lib/R.txt"
              echo '</resources>'; } > "$lib/res/values/ids.xml"
            resdirs+=(-S "$lib/res")
            packages+=("$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | cut -d'"' -f2)")
            ;;
    esac
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${resdirs[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talraro.sdk
PROPS
