#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes go to
# target/classes (main) or target/test-classes (test). Then aapt makes R for the app and every
# AAR package from src/main/res and the AARs' res, and the resource apk Robolectric reads.
set -euo pipefail
target=$1
rdir=$2
base=$(cd "$(dirname "$0")/.." && pwd)

res_args=()
packages=()
for scope in main test; do
    out="$target/classes"
    [ "$scope" = test ] && out="$target/test-classes"
    mkdir -p "$out"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$j" ] && (cd "$out" && jar xf "$j")
        done
        if [ "$scope" = main ]; then
            if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f)" ]; then
                res_args+=(-S "$dir/res")
            fi
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
    done
done

mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" --extra-packages "$extra" \
    -F "$target/resources.ap_"
