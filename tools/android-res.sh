#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after maven-dependency-plugin copied the AAR files to target/aar-files/{main,test}).
#  - puts every AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into target/classes
#    (test-only AARs such as androidx.test:monitor into target/test-classes),
#  - copies the AAR res/ dirs, filtered for Debian's aapt (API 29), and runs aapt once over app + libs:
#    R.java for the app package and for every library package, and a resources apk for Robolectric,
#  - writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$1            # ${project.basedir}
T=$2               # ${project.build.directory}
APP_PKG=$3         # app package (must match the manifest)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAX_API=29         # what Debian's aapt / framework-res.apk know

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

GEN=$T/generated-sources/aapt; TRES=$T/generated-test-resources/aapt; LIBRES=$T/aar-res
rm -rf "$GEN" "$TRES" "$LIBRES"; mkdir -p "$GEN" "$TRES/com/android/tools" "$LIBRES" "$T/classes" "$T/test-classes"

# 0. unzip the AARs copied by maven-dependency-plugin:copy-dependencies
rm -rf "$T/aar" "$T/aar-test"
for kind in main test; do
  out=$T/aar; [ $kind = test ] && out=$T/aar-test
  mkdir -p "$out"
  for f in "$T/aar-files/$kind"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); mkdir -p "$out/$n"; unzip -qo "$f" -d "$out/$n"
  done
done

# 1. classes
for d in "$T"/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
done
if [ -d "$T/aar-test" ]; then
  for d in "$T"/aar-test/*/; do
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/test-classes"
  done
fi

# 2. library resources, filtered
PKGS=(); SDIRS=()
# order = overlay priority (first wins): put the "higher" libraries first
for d in $(ls -d "$T"/aar/*/ | awk '/material/{print "0 " $0; next} /appcompat/{print "1 " $0; next} {print "2 " $0}' | sort | cut -d' ' -f2-); do
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    mkdir -p "$LIBRES/$name"
    for rd in "$d"/res/*/; do
      q=$(basename "$rd")
      # drop configurations that only exist on API > 29 (e.g. values-v31 with @android:color/system_*)
      v=$(echo "$q" | grep -o -- '-v[0-9]*$' | tr -dc 0-9 || true)
      if [ -n "$v" ] && [ "$v" -gt "$MAX_API" ]; then continue; fi
      cp -r "$rd" "$LIBRES/$name/$q"
    done
    # android:lStar (API 31) is unknown to aapt 29. core's code reads R.styleable.ColorStateListItem_android_lStar,
    # so keep a field of that name: turn it into a local attr called android_lStar (same generated field name).
    if grep -rlq 'android:lStar' "$LIBRES/$name"; then
      grep -rl 'android:lStar' "$LIBRES/$name" | xargs sed -i 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar"\/>/g'
      if grep -rq 'android:lStar' "$LIBRES/$name"; then echo "android:lStar still used in $name:" >&2; grep -rn 'android:lStar' "$LIBRES/$name" >&2; exit 1; fi
    fi
    SDIRS+=(-S "$LIBRES/$name")
  fi
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
# aapt2-only syntax that aapt 1 rejects, rewritten in place (perl: part of every Debian):
#  <id name="x"/>                        -> <item type="id" name="x"/>       (activity, lifecycle, savedstate)
#  <attr format="..." name="android:x"/> -> <attr name="android:x"/>         (constraintlayout: "already defined")
#  <dimen name="x">30%</dimen>          -> <item type="dimen" format="fraction" ...> (material: m3_fab_corner_size)
#  ="@id/x" in layouts                  -> ="@+id/x"   (aapt 1 does not accept forward references to ids)
#  <macro name="m">V</macro> + @macro/m  -> V inlined, macro dropped       (material 1.9: 341 macros, all ?attr/...)
find "$LIBRES" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
  s{="\@id/}{="\@+id/}g if $ARGV =~ m{/layout[^/]*/};
  s{<dimen\s+name="([^"]+)"\s*>\s*([0-9.]+%)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
  s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>}{<attr name="$1"/>}g;'
find "$LIBRES" -path '*/values*' -name '*.xml' -print0 | xargs -0 perl -ne 'print "$1\t$2\n" while /<macro\s+name="([^"]+)"\s*>([^<]*)<\/macro>/g' > "$T/aar-macros.tsv"
if [ -s "$T/aar-macros.tsv" ]; then
  find "$LIBRES" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
    BEGIN { local $/ = "\n"; open my $fh, "<", "'"$T"'/aar-macros.tsv" or die; while (<$fh>) { chomp; my ($k,$v)=split /\t/; $M{$k}=$v } }
    s{\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>}{}g;
    for my $i (1..5) { s{\@macro/([A-Za-z0-9_.]+)}{exists $M{$1} ? $M{$1} : die "unknown macro $1"}ge }'
fi

# the attr that replaces android:lStar
mkdir -p "$LIBRES/_compat/values"
cat > "$LIBRES/_compat/values/lstar.xml" <<'XML'
<?xml version="1.0" encoding="utf-8"?>
<resources><attr name="android_lStar" format="float"/></resources>
XML
SDIRS+=(-S "$LIBRES/_compat")

# R classes: only for library packages whose compiled code references <pkg>.R$... (17 of 40 here);
# set AAPT_ALL_R=1 to generate them for every AAR package.
printf '%s\n' "${PKGS[@]}" | sort -u > "$T/aar-packages.txt"
if [ "${AAPT_ALL_R:-0}" = 1 ]; then
  EXTRA=$(grep -vx "$APP_PKG" "$T/aar-packages.txt" | paste -sd: -)
else
  for d in "$T"/aar/*/; do [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" '*.class' 2>/dev/null || true; done \
    | grep -aoE '[A-Za-z0-9_/]+/R\$[a-z]+' | sed 's|/R\$.*||; s|/|.|g' | sort -u > "$T/aar-r-refs.txt"
  EXTRA=$(comm -12 "$T/aar-packages.txt" "$T/aar-r-refs.txt" | grep -vx "$APP_PKG" | paste -sd: -)
fi
rm -rf "$T/assets"; mkdir -p "$T/assets"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/assets/"
APPRES=()
[ -d "$BASE/src/main/res" ] && APPRES=(-S "$BASE/src/main/res")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${APPRES[@]}" "${SDIRS[@]}" \
  -A "$T/assets" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"

cat > "$TRES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=$APP_PKG
PROPS
echo "aapt: R.java for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages; apk $T/resources.ap_"
