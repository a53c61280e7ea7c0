#!/bin/bash
# Android resources/AAR step of the Maven build (called by maven-antrun-plugin in generate-sources).
#  1. unzips every AAR listed in target/aar-list.txt to target/aar/<group>/<artifact>/<version>/
#     and its classes.jar + libs/*.jar into target/classes (so javac and surefire see them)
#  2. runs Debian's aapt (API 29 framework-res) over app res + all library res -> R.java for the app
#     and for every library with resources, and target/aapt/resources.ap_
#  3. writes com/android/tools/test_config.properties (read by Robolectric) for the test class path
# Args: basedir builddir classesdir localRepository appPackage framework-res.apk
set -euo pipefail
BASEDIR=$1 BUILD=$2 CLASSES=$3 LOCALREPO=$4 PKG=$5 FRAMEWORK=$6

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
OUT=$BUILD/aapt
GEN=$BUILD/generated-sources/aapt
TESTRES=$BUILD/generated-test-resources/aapt/com/android/tools
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT" "$GEN" "$TESTRES" "$CLASSES"

res_args=(-S "$BASEDIR/src/main/res")
asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args+=(-A "$BASEDIR/src/main/assets")
extra=()

# aar-list.txt: AAR paths separated by ':' in Maven artifact order (dependents first)
aars=()
if [ -s "$BUILD/aar-list.txt" ]; then IFS=: read -r -a aars < "$BUILD/aar-list.txt" || true; fi  # no trailing newline: read returns 1
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  rel=${aar#"$LOCALREPO"/}
  dir=$BUILD/aar/${rel%.aar}
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ] || [ "$0" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$CLASSES"; fi
    done
    # AAR values files are aapt2 output; rewrite the forms that aapt (v1) rejects:
    #  <id name="x"/>                                  -> <item type="id" name="x"/>
    #  <attr format="float" name="android:alpha"/> in a declare-styleable -> <attr name="android:alpha"/>
    #  <attr name="android:lStar"/> (API 31 attr, androidx.core >= 1.7.0) -> local attr "android_lStar":
    #     same R field name (ColorStateListItem_android_lStar), so core's code links; value is never set
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
      #  forward references "@id/x" (x declared later in the same layout) -> "@+id/x"
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # R class for the library's package only if it has resources (non-empty R.txt)
  if [ -s "$dir/R.txt" ]; then
    lib_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    # androidx.cardview.R is the project's own src/main/java/androidx/cardview/R.java
    if [ -n "$lib_pkg" ] && [ "$lib_pkg" != "$PKG" ] && [ "$lib_pkg" != androidx.cardview ]; then extra+=("$lib_pkg"); fi
  fi
  if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
done

extra_joined=$(IFS=:; echo "${extra[*]:-}")
cmd=(aapt package -f -m --auto-add-overlay --no-crunch
     -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" ${asset_args[@]+"${asset_args[@]}"})
[ -n "$extra_joined" ] && cmd+=(--extra-packages "$extra_joined")
cmd+=(-J "$GEN" -F "$OUT/resources.ap_")
echo "${cmd[*]}" > "$OUT/aapt-command.txt"
"${cmd[@]}"

cat > "$TESTRES/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "aapt: ${#aars[@]} AARs, $(( ${#res_args[@]} / 2 )) res dirs, R.java for $PKG + ${#extra[@]} library packages"
