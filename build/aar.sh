#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies put the AARs in target/aar.
# Unpacks each AAR: its classes go to target/classes (androidx.test ones to target/test-classes),
# its resources to Debian's aapt, which makes R for the app and every library package, and
# target/resources.ap_, the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
top=$PWD/target
res=(-S src/main/res)
pkgs=()
for aar in "$top"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case ${aar##*/} in androidx.test*) out=$top/test-classes ;; *) out=$top/classes ;; esac
    mkdir -p "$out"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # This aapt wants <item type="id"> where newer libraries write <id>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done
mkdir -p "$top/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J "$top/generated-sources/r" -F "$top/resources.ap_"
