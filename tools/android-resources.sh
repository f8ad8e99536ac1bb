#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (called by exec-maven-plugin in generate-sources):
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aars/{main,test};
#  2. puts each AAR's classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test),
#     which are on javac's and surefire's class paths;
#  3. runs Debian's aapt on src/main/res + the AARs' res -> R.java (app + library packages) and a resource APK;
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
# Usage: android-resources.sh <project basedir> <build directory> <app package>
set -euo pipefail
basedir=$1 target=$2 app_pkg=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

work=$target/android            # unpacked AARs + resource APK
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work/aar" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack_classes() {  # <unpacked aar dir> <destination class dir>
  unzip -qo "$1/classes.jar" -d "$2"
  for jar in "$1"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

# Library res/ is written for aapt2 + a recent framework; make it digestible for Debian's aapt (v1)
# with the API 29 framework-res.apk:
patch_res() {  # <res dir>
  local res=$1
  # 1. folders qualified for API >= 30 (material's color-v31/values-v31/values-v34 use
  #    @android:color/system_* and android:lStar, unknown to the API 29 framework) are skipped by
  #    aapt's --max-res-version 29 below
  local values
  values=$(find "$res" -path '*/values*/*.xml' -type f)
  [ -n "$values" ] || return 0
  # 2. aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
  # 3. <attr format=".." name="android:x"/> inside a styleable re-declares a framework attr: aapt v1
  #    rejects it ("already defined"); drop the format (constraintlayout)
  # 4. androidx.core's styleable ColorStateListItem lists android:lStar (API 31). Keep the R field
  #    ColorStateListItem_android_lStar (core's code reads it) by pointing it at a local attr.
  # 5. a fraction in a <dimen> ("30%", material) is an error for aapt v1: write it as a fraction item
  sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' \
      $values
  # 6. aapt2 macros (material): <macro name="m">?attr/x</macro>; expand @macro/m references, drop definitions
  local macros
  macros=$(sed -n -E 's#.*<macro name="([A-Za-z0-9_]+)">([^<]*)</macro>.*#s|@macro/\1\\b|\2|g#p' $values)
  if [ -n "$macros" ]; then
    printf '%s\n' "$macros" > "$work/macros.sed"
    grep -rlE '@macro/' "$res" | xargs -r sed -i -f "$work/macros.sed"
    sed -i -E '/<macro name="[^"]*">[^<]*<\/macro>/d' $values
  fi
}

res_args=(-S "$basedir/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/classes"
  if [ -d "$dir/res" ]; then
    patch_res "$dir/res"
    res_args+=(-S "$dir/res")
  fi
  # every library whose R.txt is non-empty has code that reads its own R class
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  dir=$work/aar/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/test-classes"
done

# aapt v1 rejects forward references (@id/x used before the @+id/x that creates it, e.g. in material's
# layouts); aapt2 does not. Declare every @+id of the app and the libraries up front.
ids_res=$work/ids/res
mkdir -p "$ids_res/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for ((i = 1; i < ${#res_args[@]}; i += 2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${res_args[$i]}" || true; done \
    | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$ids_res/values/ids.xml"
res_args+=(-S "$ids_res")

assets_args=()
[ -d "$basedir/src/main/assets" ] && assets_args=(-A "$basedir/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")

# -S order = precedence (first wins): app res, then the libraries; library styleables are merged.
"$AAPT" package -f -m --auto-add-overlay --max-res-version 29 \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${assets_args[@]}" \
  -J "$gen" --extra-packages "$extra" \
  -F "$work/resources.ap_" 2>&1 \
  | { grep -v '^max res [0-9]*, skipping' || true; }

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=$app_pkg
PROPS
