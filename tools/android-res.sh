#!/usr/bin/env bash
# Build step run by exec-maven-plugin in generate-sources (after maven-dependency-plugin unpacked the AARs).
#  1. classes.jar (+ libs/*.jar) of every main AAR  -> target/classes   (so javac/kotlinc/surefire/exec see them)
#     classes.jar of test-scope AARs (androidx.test:monitor ...) -> target/test-classes
#  2. aapt2 --stable-ids file generated from the given R.java files (fixed ids)
#  3. aapt2 compile + link: app res + every AAR's res -> target/resources.ap_, R.java for library packages
#  4. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?project basedir}
T="$BASE/target"
AAPT2=${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.daldeno
# R classes given as source (aapt must not generate them; their ids are pinned in public.xml)
GIVEN_R=("$BASE/src/main/java/com/daldeno/R.java" "$BASE/src/main/java/coil/base/R.java")

mkdir -p "$T/classes" "$T/test-classes/com/android/tools"

# ---- 0. unzip each copied .aar into a folder beside it (redo when the .aar is newer) -------
mkdir -p "$T/aars/test"
for a in "$T"/aars/main/androidx.test.*.aar; do [ -f "$a" ] && mv -f "$a" "$T/aars/test/"; done
for a in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
done

# ---- 1. AAR classes ----------------------------------------------------------------------
unpack_classes() { # dir-of-unpacked-aars dest
  local d
  for d in "$1"/*/; do
    if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d "$2"; fi
    if [ -d "$d/libs" ]; then
      for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qqo "$j" -d "$2"; fi; done
    fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  return 0
}
rm -rf "$T"/aars/main/androidx.test.*/
unpack_classes "$T/aars/main" "$T/classes"
[ -d "$T/aars/test" ] && unpack_classes "$T/aars/test" "$T/test-classes"

# ---- 2. stable ids from the given R.java files ------------------------------------------------
# aapt2 --stable-ids pins every given id (type ids too: the real R has anim=0x7f01, which aapt1 cannot do:
# it aborts "First type is not attr!"). Lines: com.daldeno:<type>/<name> = 0x7f......
mkdir -p "$T/aapt/pinned-res/values" "$T/aapt/flat"
for r in "${GIVEN_R[@]}"; do
  awk '
    /static final class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
    /public static (final )?int [A-Za-z0-9_]+ *= *[0-9]+;/ {
      line = $0; sub(/.*static (final )?int /, "", line); split(line, kv, /[ =;]+/)
      printf "'"$APP_PKG"':%s/%s = 0x%08x\n", type, kv[1], kv[2]
    }' "$r"
done > "$T/aapt/stable-ids.txt"
# A style's R field has '_' where its resource name has '.': use the name found in src/main/res
# (<style name="ShapeAppearanceOverlay.DaldeNo.Card"> is R.style.ShapeAppearanceOverlay_DaldeNo_Card).
grep -rhoE '<style[^>]* name="[^"]+"' "$BASE/src/main/res" 2>/dev/null | sed -E 's/.* name="([^"]+)"/\1/' | grep '\.' \
  | while read -r name; do echo "${name//./_} $name"; done > "$T/aapt/style-names.txt" || true
while read -r field name; do
  sed -i "s|^$APP_PKG:style/$field = |$APP_PKG:style/$name = |" "$T/aapt/stable-ids.txt"
done < "$T/aapt/style-names.txt"
# every pinned id is declared as a value (ids of the given R that only exist as @+id, e.g. coil's, need it)
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  sed -n 's|^[^:]*:id/\([^ ]*\) .*|  <item type="id" name="\1"/>|p' "$T/aapt/stable-ids.txt"
  echo '</resources>'
} > "$T/aapt/pinned-res/values/pinned_ids.xml"

# ---- 3. aapt2 compile + link ------------------------------------------------------------------
PKGS=()
AAR_DIRS=()
for d in "$T"/aars/main/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  AAR_DIRS+=("$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs its own R class if it has resources or an R.txt with symbols
  if [ -s "$d/R.txt" ] || { [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; }; then
    case "$pkg" in "$APP_PKG"|coil.base|"") ;; *) PKGS+=("$pkg") ;; esac
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# library res rewritten for Debian's aapt2 2.19 / framework API 29 (see fix-res.py), then compiled
LINK=(-R "$T/aapt/flat/pinned.zip")
"$AAPT2" compile --dir "$T/aapt/pinned-res" -o "$T/aapt/flat/pinned.zip"
n=0
while read -r r; do
  n=$((n+1)); "$AAPT2" compile --dir "$r" -o "$T/aapt/flat/lib$n.zip"; LINK+=(-R "$T/aapt/flat/lib$n.zip")
done < <(python3 "$BASE/tools/fix-res.py" "$T/aapt/libres" "${AAR_DIRS[@]}")
"$AAPT2" compile --dir "$BASE/src/main/res" -o "$T/aapt/flat/app.zip"
LINK+=(-R "$T/aapt/flat/app.zip")   # last overlay wins: the app's res override the libraries'

# the manifest less what framework-res (API 29) doesn't know: android:dataExtractionRules (API 31)
sed 's/ android:dataExtractionRules="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"

RGEN="$T/aapt/r"
rm -rf "$RGEN" && mkdir -p "$RGEN"
# the first (non-overlay) input is an empty-ish unit; everything else is -R overlay in priority order
"$AAPT2" link -o "$T/resources.ap_" \
  -I "$FRAMEWORK" \
  --manifest "$T/aapt/AndroidManifest.xml" \
  -A "$BASE/src/main/assets" \
  --auto-add-overlay \
  --stable-ids "$T/aapt/stable-ids.txt" \
  --java "$RGEN" --non-final-ids \
  --extra-packages "$EXTRA" \
  "${LINK[@]}" \
  || { echo "aapt2 link failed"; exit 1; }

# library R.java -> generated sources (not the app's and not coil.base's: those are given)
OUT="$T/generated-sources/aapt"
rm -rf "$OUT" && mkdir -p "$OUT"
( cd "$RGEN" && find . -name R.java ! -path "./com/daldeno/R.java" ! -path "./coil/base/R.java" -exec cp --parents {} "$OUT" \; )

# check: every id of the given R.java files has the same value in aapt's R.java for the app
# (one resource table: coil.base's pinned id is in it too)
for r in "${GIVEN_R[@]}"; do
  rel=${r#"$BASE/src/main/java/"}
  awk '/static final class/{match($0,/class [a-z_]+/);t=substr($0,RSTART+6,RLENGTH-6)} /int [A-Za-z0-9_]+ *= *[0-9]+;/{l=$0;sub(/.*static (final )?int /,"",l);split(l,kv,/[ =;]+/);printf "%s.%s=0x%08x\n",t,kv[1],kv[2]}' "$r" | sort > "$T/aapt/given.txt"
  awk '/static final class/{match($0,/class [a-z_]+/);t=substr($0,RSTART+6,RLENGTH-6)} /int [A-Za-z0-9_]+ *= *0x[0-9a-f]+;/{l=$0;sub(/.*static (final )?int /,"",l);split(l,kv,/[ =;]+/);print t"."kv[1]"="kv[2]}' "$RGEN/com/daldeno/R.java" | sort > "$T/aapt/aapt.txt"
  missing=$(comm -23 "$T/aapt/given.txt" "$T/aapt/aapt.txt")
  if [ -n "$missing" ]; then echo "ERROR: ids of $rel not kept by aapt:"; echo "$missing"; exit 1; fi
done

# ---- 4. Robolectric build-system config ---------------------------------------------------
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: ${#AAR_DIRS[@]} AARs (main), R for: $EXTRA"
