#!/usr/bin/env bash
# Android resources + AAR classes for a plain-Maven build (run by exec-maven-plugin in generate-sources).
#  1. extract each AAR listed by dependency:build-classpath; unzip its classes.jar (+ libs/*.jar) into
#     target/classes (compile/runtime AARs) or target/test-classes (test-only AARs such as androidx.test:monitor)
#  2. rewrite AAPT2-only resource syntax so Debian's aapt (v1) accepts it
#  3. framework-delta.apk: an "android" package (id 0x01) holding the public resources that android-all (SDK 35) has
#     and Debian's framework-res.apk (API 29) lacks (ids from android.R) -- aapt merges it into the framework package
#  4. aapt: app R.java (also as app.R, which app.jaltalio.BrowserWebView imports) + R.txt + target/resources.ap_;
#     then an R.java per library from its own R.txt
#  5. write com/android/tools/test_config.properties for Robolectric's binary-resources mode
set -euo pipefail
BASE=${1:?basedir}; FRAMEWORK=${2:?framework-res.apk}; ANDROID_ALL=${3:?android-all jar}; APP_PKG=${4:?app package}
T="$BASE/target"; AARS="$T/aars"; GEN="$T/generated-sources/r"; STUB="$T/framework-delta"
rm -rf "$AARS" "$GEN" "$STUB" "$T/resources.ap_" "$T/R.txt"; mkdir -p "$AARS" "$GEN" "$STUB/res/values" "$T/classes" "$T/test-classes/com/android/tools"

split() { tr ':' '\n' < "$1" | grep -v '^$' || true; }   # build-classpath output: one ':'-joined line
mapfile -t MAIN < <(split "$T/aar-main.txt")
mapfile -t ALL  < <(split "$T/aar-all.txt")

extract() {  # $1 aar, $2 where its classes go; prints the extraction dir
  local d="$AARS/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  echo "$d"
}
LIBS=()
for aar in "${MAIN[@]}"; do LIBS+=("$(extract "$aar" "$T/classes")"); done
for aar in "${ALL[@]}"; do
  printf '%s\n' "${MAIN[@]}" | grep -qxF "$aar" || extract "$aar" "$T/test-classes" >/dev/null
done

# --- 2. AAPT2 -> aapt (v1) syntax ------------------------------------------------------------------------------
MACROS="$AARS/macros.txt"
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -ne \
  'print "$1\t$2\n" while m{<macro\s+name="([^"]+)"\s*>([^<]*)</macro>}g' > "$MACROS"
find "$AARS" -path '*/res/*' -name '*.xml' -print0 | MACROS="$MACROS" xargs -0 -r perl -0777 -pi -e '
  BEGIN { local $/ = "\n"; open(my $f, "<", $ENV{MACROS}) or die; while (<$f>) { chomp; my ($k, $v) = split /\t/, $_, 2; $M{$k} = $v } }
  s{\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>}{}g;                                   # <macro> = AAPT2 compile-time alias
  for my $i (1..5) { s{\@macro/([A-Za-z0-9_.]+)}{exists $M{$1} ? $M{$1} : die "unknown macro $1\n"}ge }
  s{<id\s+name=}{<item type="id" name=}g;                                            # <id name="x"/>
  s{(<attr\s+)format="[^"]*"\s+(name="android:)}{$1$2}g;                             # framework attr given a format
  s{(<attr\s+name="android:[^"]*")\s+format="[^"]*"}{$1}g;
  s{<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen">$2</item>}g;  # 30% dimen
  s{"\@id/}{"\@+id/}g if $ARGV !~ m{/res/values[^/]*/};                              # forward @id refs in layouts
'

# --- 3. framework resources newer than framework-res.apk, as a delta package with the same package id 0x01 --------
aapt dump resources "$FRAMEWORK" | awk '$1=="spec" && $5 ~ /^flags=0x[4-7c-f]/ {   # public resources of API 29
  split($4, a, "/"); t=substr(a[1], 9); n=substr(a[2], 1, length(a[2])-1); print t, n }' > "$STUB/old.txt"
java -cp "$ANDROID_ALL" "$BASE/tools/PublicResources.java" > "$STUB/sdk.txt"
{ echo '<resources>'
  awk 'NR==FNR {old[$1" "$2]=1; next} !(($1" "$2) in old) {
    t=$1; n=$2; d["attr"]="<attr name=\"%s\"/>"; d["id"]="<item type=\"id\" name=\"%s\"/>"
    d["color"]="<color name=\"%s\">#00000000</color>"; d["string"]="<string name=\"%s\"></string>"
    d["bool"]="<bool name=\"%s\">false</bool>"; d["dimen"]="<dimen name=\"%s\">0dp</dimen>"
    d["integer"]="<integer name=\"%s\">0</integer>"; d["array"]="<array name=\"%s\"/>"; d["style"]="<style name=\"%s\" parent=\"\"/>"
    f=(t in d) ? d[t] : "<item type=\"" t "\" name=\"%s\">#00000000</item>"     # drawable, mipmap, ...
    printf "  " f "\n  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", n, t, n, $3 }' "$STUB/old.txt" "$STUB/sdk.txt"
  echo '</resources>'; } > "$STUB/res/values/delta.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/framework-delta.apk"

# --- 4. link -------------------------------------------------------------------------------------------------------
RES=(-S "$BASE/src/main/res")      # first -S wins on duplicates: app, then libraries in Maven order
for d in "${LIBS[@]}"; do if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi; done
aapt package -f -m --auto-add-overlay --extra-packages app -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" -I "$STUB/framework-delta.apk" "${RES[@]}" \
  -A "$BASE/src/main/assets" -J "$GEN" --output-text-symbols "$T" -F "$T/resources.ap_" 2>&1 \
  | grep -v -e '^$' -e 'ResourceType W' -e 'Package not found for resource #0101' || true   # delta-merge noise
[ -f "$T/resources.ap_" ] && [ -f "$T/R.txt" ] || { echo "aapt failed" >&2; exit 1; }

NPKG=0; : > "$AARS/missing-symbols.txt"
for d in "${LIBS[@]}"; do   # library R classes: only the library's own symbols (its R.txt), with the app's final ids
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$pkg" = "$APP_PKG" ] && continue
  out="$GEN/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  # a symbol the linked app lacks (stale in the AAR's R.txt, e.g. from an older appcompat) gets 0 / {}:
  # using it fails with Resources.NotFoundException instead of NoSuchFieldError
  awk -v pkg="$pkg" -v lib="$(basename "$d")" -v miss="$AARS/missing-symbols.txt" '
    NR==FNR { k=$2" "$3; v=$4; for (i=5;i<=NF;i++) v=v" "$i; val[k]=v; next }
    { k=$2" "$3; if (k in val) v=val[k]; else { v=($1=="int[]") ? "{ }" : "0"; print lib ": " $0 >> miss }
      if (!($2 in seen)) { seen[$2]=1; types[++nt]=$2 } body[$2]=body[$2] "    public static " $1 " " $3 " = " v ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i=1;i<=nt;i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
          print "}" }' "$T/R.txt" "$d/R.txt" > "$out"
  NPKG=$((NPKG+1))
done
MISSING=$(wc -l < "$AARS/missing-symbols.txt")

# --- 5. Robolectric build-system properties (keys read by org.robolectric.internal.DefaultManifestFactory) --------
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep: ${#MAIN[@]} AARs (+$(( ${#ALL[@]} - ${#MAIN[@]} )) test-only), R for $APP_PKG + $NPKG libraries ($MISSING library symbols absent from the app, set to 0: see target/aars/missing-symbols.txt), $(grep -c '<public' "$STUB/res/values/delta.xml") SDK framework resources added"
