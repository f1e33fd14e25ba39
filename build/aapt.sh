#!/usr/bin/env bash
# Resources: the app's res/ and assets/ plus each AAR's res/ on the class path, packed by aapt into
# target/resources.ap_ (read by Robolectric), with R classes for the libraries' packages.
# Usage: aapt.sh <framework-res.apk> <class path>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target/aar-res
gen=target/generated-sources/aapt
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen"
args=()
packages=()
IFS=: read -ra entries <<< "$2"
for jar in "${entries[@]}"; do
    dir=$(dirname "$jar")
    case "$dir" in *-aar) ;; *) continue ;; esac
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] || continue
    packages+=("$pkg")
    [ -d "$dir/res" ] || continue
    copy="$out/$(basename "$dir")"
    cp -r "$dir/res" "$copy"
    # aapt v1 knows neither android:lStar nor <id name="x"/> in values.
    find "$copy" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<attr name="android:lStar"[^>]*/>##g' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    args+=(-S "$copy")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -0 bin -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${args[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"} \
    -J "$gen" -F target/resources.ap_
# The app's own R is the hand-written one (res/values/public.xml keeps its ids).
rm -f "$gen/ru/solsalin/messenger/R.java"
