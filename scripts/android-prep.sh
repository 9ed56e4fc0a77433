#!/usr/bin/env bash
# Android build step, run by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied the AARs to target/aar/main (runtime) and target/aar/all (+ test).
#   1. unzip every AAR; put its classes.jar (and libs/*.jar) contents on the class path:
#      runtime AARs -> target/classes, test-only AARs (androidx.test:monitor ...) -> target/test-classes
#   2. compile res/ of the app + Capacitor + the AARs with Debian's aapt (v1) into
#      target/android/resources.apk (binary manifest + resources.arsc + assets/) and R.java files,
#      one per package that needs one, all with the same ids (target/generated-sources/android-r)
#   3. hand-written R: where the project commits its own R.java for a package, leave aapt's out of
#      compilation and check every id in it against the APK (pin them in res/values/public.xml)
#   4. write com/android/tools/test_config.properties for Robolectric
#   0. copy the source roots less the files left out of the build (pom.xml <build.excluded>) to target/src-in-build
# Usage: android-prep.sh <basedir> <capacitor-dir> [excluded paths]   (capacitor-dir: node_modules/@capacitor/android/capacitor)
# Needs: bash, unzip, sed, awk, aapt + android-framework-res (Debian: apt-get install aapt android-framework-res)
set -euo pipefail
export LC_ALL=C

BASEDIR=$(cd "$1" && pwd)
CAP=$(cd "$2" && pwd)
T="$BASEDIR/target"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MIN_SDK=${ANDROID_MIN_SDK:-24}
TARGET_SDK=${ANDROID_TARGET_SDK:-35}

command -v "$AAPT" >/dev/null || { echo "android-prep: no aapt: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-prep: no $FW: apt-get install android-framework-res" >&2; exit 1; }
[ -d "$CAP/src/main/java" ] || { echo "android-prep: no Capacitor sources in $CAP: run npm ci" >&2; exit 1; }

X="$T/aar/x"                            # unzipped AARs
OUT="$T/android"                        # resources.apk, R.txt, assets/, patched library res/
RES="$OUT/res"
GEN="$T/generated-sources/android-r"    # compiled R classes (a source root, see pom.xml)
APP_R="$T/generated-sources/android-r-app"   # aapt's R where a hand-written one exists (not compiled)
rm -rf "$X" "$OUT" "$GEN" "$APP_R"
mkdir -p "$X" "$RES" "$GEN" "$APP_R" "$OUT/assets" "$T/classes" "$T/test-classes"

# ---- 0. sources in the build ------------------------------------------------------------------
EXCLUDED=$(printf '%s\n' ${3:-})
rm -rf "$T/src-in-build"
for root in src/main/java stubs/webrtc stubs/livekit stubs/uniffi; do
  mkdir -p "$T/src-in-build/$root"
  [ -d "$BASEDIR/$root" ] || continue
  (cd "$BASEDIR" && find "$root" -type f \( -name '*.java' -o -name '*.kt' \)) | while read -r f; do
    out=0
    for e in $EXCLUDED; do
      case "$e" in */) [[ "$f" == "$e"* ]] && out=1 ;; *) [[ "$f" == "$e" ]] && out=1 ;; esac
    done
    [ $out = 1 ] && continue
    mkdir -p "$T/src-in-build/$(dirname "$f")"
    cp "$BASEDIR/$f" "$T/src-in-build/$f"
  done
done

# capacitor-secure-storage-plugin's sources import com.getcapacitor.NativePlugin, which Capacitor 9 no longer
# has; the import is unused, so the copy drops it
SEC="$BASEDIR/node_modules/capacitor-secure-storage-plugin/android/src/main/java"
[ -d "$SEC" ] || { echo "android-prep: no $SEC: run npm ci" >&2; exit 1; }
mkdir -p "$T/src-in-build/secure-storage"
cp -r "$SEC/." "$T/src-in-build/secure-storage/"
sed -i '/^import com\.getcapacitor\.NativePlugin;$/d' "$T/src-in-build/secure-storage"/com/whitestein/securestorage/*.java

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)
[ -n "$APP_PKG" ] || { echo "android-prep: no package=\"...\" in src/main/AndroidManifest.xml" >&2; exit 1; }

# ---- 1. classes -----------------------------------------------------------------------------
unpack_classes() { # <aar> <dest>
  local aar=$1 dest=$2 n j
  n=$(basename "$aar" .aar)
  mkdir -p "$X/$n"
  unzip -qo "$aar" -d "$X/$n"
  for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqo "$j" -d "$dest"
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class" "$dest/META-INF/versions"
}
for aar in "$T"/aar/main/*.aar; do unpack_classes "$aar" "$T/classes"; done
for aar in "$T"/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] && continue
  unpack_classes "$aar" "$T/test-classes"
done

# ---- 2. resources ---------------------------------------------------------------------------
S_ARGS=()
for d in "$X"/*/; do
  n=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -name '*.xml' | head -1)" ] || continue
  cp -r "$d/res" "$RES/$n"
  S_ARGS+=(-S "$RES/$n")
done
# aapt v1 does not know aapt2's short form <id name="x"/> ("Found tag id where item is expected")
{ grep -rl '<id name=' "$RES" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
# aapt v1 knows only the framework attributes in framework-res.apk (API 29). androidx.core >= 1.7
# declares <attr name="android:lStar"/> (API 31) in styleable ColorStateListItem; generating R.java
# then fails: "ERROR: In <declare-styleable> ColorStateListItem, unable to find attribute android:lStar".
# Each such attr becomes a local attr "android_<name>", so R.styleable.ColorStateListItem_android_lStar
# still exists (androidx.core's ColorStateListInflaterCompat reads it); no resource compiled by
# aapt v1 can set android:lStar anyway. Style items that set one are dropped.
"$AAPT" dump resources "$FW" | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*android:attr/##' | sort -u > "$OUT/framework-attrs.txt"
NEWER=$(grep -rhoE '<(attr|item) name="android:[A-Za-z0-9_]+"' "$RES" | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' \
  | sort -u | comm -23 - "$OUT/framework-attrs.txt")
ANY_FORMAT="reference|string|integer|boolean|color|float|dimension|fraction"
for a in $NEWER; do
  echo "android-prep: android:$a is newer than framework-res.apk: declared as local attr android_$a"
  { grep -rl "\"android:$a\"" "$RES" || true; } | xargs -r sed -i -E \
    "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"$ANY_FORMAT\"/>#g; /<item name=\"android:$a\"/d"
done

# assets: Capacitor's (native-bridge.js) + the app's (capacitor.config.json, capacitor.plugins.json, public/)
[ -d "$CAP/src/main/assets" ] && cp -r "$CAP/src/main/assets/." "$OUT/assets/"
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$OUT/assets/"

# R classes only for the packages whose classes use one (scan the unpacked bytecode) + Capacitor's
PKGS=$(find "$T/classes" -name '*.class' ! -name 'R.class' ! -name 'R$*.class' -print0 \
  | xargs -0 grep -hoaE '[A-Za-z0-9_]+(/[A-Za-z0-9_]+)+/R\$[a-z]+' | sed 's#/R\$.*##; s#/#.#g' | sort -u || true)
# ... and those the project's own sources name (import x.y.R; x.y.R.string.z)
SRC_PKGS=$( { grep -rhoE '\b[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+\.R\b' "$BASEDIR/src/main" "$BASEDIR/src/test" \
  --include='*.java' --include='*.kt' || true; } | sed 's#\.R$##' | sort -u)
EXTRA=$(printf '%s\n' $PKGS $SRC_PKGS com.getcapacitor.android | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

# The app's res/ first: with --auto-add-overlay a name defined again later is an overlay of the first.
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" -S "$CAP/src/main/res" "${S_ARGS[@]}" \
  -I "$FW" -A "$OUT/assets" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$OUT/resources.apk" --output-text-symbols "$OUT"

# ---- 3. hand-written R classes ----------------------------------------------------------------
# A project may commit its own R.java (fixed numeric ids) for the app package or others: aapt's R for
# such a package stays out of compilation (moved to target/generated-sources/android-r-app), and every
# id the committed R declares must be the id of that resource in the APK (pin ids in res/values/public.xml).
HAND_R=$(cd "$BASEDIR" && find src/main/java src/main/kotlin -name R.java 2>/dev/null | sort || true)
for f in $HAND_R; do
  rel=${f#src/main/java/}; rel=${rel#src/main/kotlin/}
  if [ -f "$GEN/$rel" ]; then mkdir -p "$APP_R/$(dirname "$rel")"; mv "$GEN/$rel" "$APP_R/$rel"; fi
  awk -v rtxt="$OUT/R.txt" -v file="$f" '
    BEGIN { while ((getline l < rtxt) > 0) { split(l, a, " "); if (a[1] == "int") id[a[2] " " a[3]] = a[4] } }
    /class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
    /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/ {
      match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4)
      match($0, /= *(0x[0-9a-fA-F]+|[0-9]+)/); v = substr($0, RSTART, RLENGTH); sub(/= */, "", v)
      v = (v ~ /^0x/) ? tolower(v) : sprintf("0x%08x", v + 0); checked++
      # a name no resource of the APK has is used by no code (left out, see README); a name it has keeps its id
      if (!((t " " n) in id)) { absent++ }
      else if (id[t " " n] != v) { print "android-prep: " file ": R." t "." n " is " v ", the APK has " id[t " " n] ": pin it in res/values/public.xml"; bad++ }
    }
    END { print "android-prep: " file ": " checked + 0 " ids checked, " absent + 0 " not in the APK, " bad + 0 " differ"; exit (bad > 0) }
  ' "$BASEDIR/$f"
done

# ---- 4. Robolectric 4.18.1 reads android_merged_manifest, android_resource_apk, android_custom_package
TC="$T/generated-test-resources/android/com/android/tools"
mkdir -p "$TC"
cat > "$TC/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.apk
android_custom_package=$APP_PKG
EOF

echo "android-prep: $(ls "$T"/aar/main/*.aar | wc -l) AARs; aapt R classes for $APP_PKG:$EXTRA; $OUT/resources.apk"
