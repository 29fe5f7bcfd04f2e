#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR dependency (direct + transitive) to target/aar/{main,test}/*.aar.
#  1. unpacks each AAR to target/aar/{main,test}/<name>/ and extracts its classes.jar
#     (+ libs/*.jar) into target/classes (main AARs) or target/test-classes (test-only AARs),
#     so they are on javac's and surefire's class path;
#  2. runs aapt (v1, Debian package "aapt") over src/main/res + every AAR's res/, producing
#     R.java for the app package and every library package (target/generated-sources/r),
#     and target/android/resources.ap_ (binary resources for Robolectric).
# Usage: android-res.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/r
APKDIR=$OUT/android

# aapt 1 (Android 10) and the API 29 framework-res.apk come from Debian (amd64 and arm64 alike).
# Installed on first use when running as root with apt-get (set ANDROID_RES_NO_INSTALL=1 to forbid).
if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ -z "${ANDROID_RES_NO_INSTALL:-}" ] && [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-res.sh: installing Debian packages aapt android-framework-res" >&2
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res >&2 \
      || { apt-get update -q >&2 && apt-get install -y -q aapt android-framework-res >&2; } \
      || { echo "android-res.sh: apt-get install aapt android-framework-res failed" >&2; exit 1; }
  fi
fi
command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

unzip_to() { # <zip> <dest dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

unpack_aars() { # <dir with *.aar> <classes dest>
  local dir=$1 dest=$2 aar d j
  mkdir -p "$dest"
  for aar in "$dir"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"
    unzip_to "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip_to "$j" "$dest"
    done
  done
  rm -rf "$dest/META-INF/MANIFEST.MF"
}
ls "$OUT"/aar/main/*.aar >/dev/null 2>&1 || { echo "android-res.sh: no AAR in $OUT/aar/main (copy-dependencies skipped? -DexcludeTypes/-DincludeScope on the command line also apply to it)" >&2; exit 1; }
unpack_aars "$OUT/aar/main" "$OUT/classes"
unpack_aars "$OUT/aar/test" "$OUT/test-classes"

# aapt (v1) fix-ups on the unpacked library resources (no-ops where not needed):
#  a. <id name="x"/>            -> <item type="id" name="x"/>  (aapt2-only shorthand; lifecycle 2.3+, savedstate 1.1+)
#  b. <attr format=".." name="android:x"/> -> <attr name="android:x"/> (aapt1: "already defined"; constraintlayout 2.x)
#  c. every @+id/x declared up front in an extra values/ids.xml (aapt1 rejects a forward @id/x; material 1.4)
for f in "$OUT"/aar/main/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"[[:space:]]*/>#<attr name="\1"/>#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"[[:space:]]*/>#<attr name="\1"/>#g' "$f"
done
IDS=$APKDIR/ids-res/values
rm -rf "$APKDIR"
mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$BASE/src/main/res" "$OUT"/aar/main/*/res 2>/dev/null || true; } \
    | sed 's#@+id/##' | sort -u | sed 's#.*#    <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/ids.xml"

# Resources: app res first (highest priority), then the libraries' res dirs as overlays.
res_args=()
[ -d "$BASE/src/main/res" ] && res_args+=(-S "$BASE/src/main/res")
pkgs=()
for d in "$OUT"/aar/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # a library needs its own R class if it has resources (R.txt non-empty)
  if [ -n "$pkg" ] && { [ -d "$d/res" ] || [ -s "$d/R.txt" ]; }; then pkgs+=("$pkg"); fi
done
res_args+=(-S "$APKDIR/ids-res")
extra=$(printf '%s\n' "${pkgs[@]}" com.network | sort -u | grep -vx 'com.localhookupdating.android' | paste -sd: -)

rm -rf "$GEN"
mkdir -p "$GEN" "$APKDIR/assets"
if ! "$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
      -M "$MANIFEST" -I "$FRAMEWORK_RES" \
      "${res_args[@]}" \
      -J "$GEN" -F "$APKDIR/resources.ap_" \
      --extra-packages "$extra" > "$APKDIR/aapt.log" 2>&1; then
  grep -v -i 'warning' "$APKDIR/aapt.log" >&2 || true
  echo "android-res.sh: aapt failed (full log: $APKDIR/aapt.log)" >&2
  exit 1
fi
echo "android-res.sh: R.java for $(find "$GEN" -name R.java | wc -l) packages; $(du -h "$APKDIR/resources.ap_" | cut -f1) resources.ap_"
