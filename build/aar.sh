#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies that copy-dependencies
# left under target/aars (their classes into target/classes, test-only ones into
# target/test-classes), gathers the libraries' res/ and runs aapt v1 for R.java and
# target/resources.ap_ (the resource APK that Robolectric loads).
set -euo pipefail
framework_res=$1
t=target
x=$t/aar-unpacked
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res_args=()
packages=()

unpack() { # aar file, folder for its classes
    local d=$x/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    return 0
}

for aar in "$t"/aars/main/*.aar; do
    unpack "$aar" "$t/classes"
    d=$x/$(basename "$aar" .aar)
    case "$d" in *androidx.cardview*) continue ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 reads neither of these aapt2 forms
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

# compile-only libraries: javac needs their classes, their res is left out
for aar in "$t"/aars/provided/*.aar; do
    unpack "$aar" "$t/classes"
done

for aar in "$t"/aars/test/*.aar; do
    name=$(basename "$aar")
    [ -f "$t/aars/main/$name" ] || [ -f "$t/aars/provided/$name" ] || unpack "$aar" "$t/test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I "$framework_res" --min-sdk-version 21 --target-sdk-version 34 \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
