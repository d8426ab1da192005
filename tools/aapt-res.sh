#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  bash tools/aapt-res.sh <basedir> <build-dir>
# 1. unzips the AARs that maven-dependency-plugin copied to <build-dir>/aar/<scope>/,
# 2. puts their classes.jar (+ libs/*.jar) on the class path by extracting them into
#    <build-dir>/classes (compile/runtime scope) or <build-dir>/test-classes (test scope),
# 3. compiles src/main/res + every AAR's res/ with aapt into <build-dir>/resources.ap_
#    and writes R.java (app package + --extra-packages) into <build-dir>/generated-sources/aapt.
# Needs: aapt and android-framework-res (Debian), unzip.
set -euo pipefail
base=$1; out=$2
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PKGS=${EXTRA_PKGS:-com.lx.permission}   # in-module packages that need their own R
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip missing: apt-get install -y unzip" >&2; exit 1; }

gen=$out/generated-sources/aapt
rm -rf "$out/aar-unpacked" "$gen"
mkdir -p "$out/aar-unpacked" "$gen" "$out/classes" "$out/test-classes"
res_args=(-S "$base/src/main/res")   # first -S wins: app resources override library ones
pkgs=$EXTRA_PKGS
for scope in compile runtime test; do
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$out/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    [ "$scope" = test ] && continue            # test AARs: classes only
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not know AAPT2's <id name="x"/> shorthand: rewrite to <item type="id" .../>
      { grep -rlZ '<id ' "$d/res" --include='*.xml' || true; } | xargs -0r sed -i -E 's#<id( [^>]*)/>#<item type="id"\1/>#g'
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then                   # library code references <its package>.R
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs=$pkgs:$pkg
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  --extra-packages "$pkgs" \
  -J "$gen" \
  -F "$out/resources.ap_"
