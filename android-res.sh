#!/usr/bin/env bash
# Android part of the Maven build; exec-maven-plugin runs it in generate-sources from the project root.
# In:  target/aar/*.aar (dependency:copy-dependencies), src/main/AndroidManifest.xml, src/main/res.
# Out: the AARs' classes and R classes in target/classes, target/res.ap_ (aapt), and
#      target/test-classes/com/android/tools/test_config.properties, which points Robolectric at both.
set -euo pipefail
command -v aapt >/dev/null || { echo "android-res.sh: apt-get install aapt android-framework-res" >&2; exit 1; }
T=target X=target/aar-x M=src/main/AndroidManifest.xml
rm -rf $X $T/r-gen; mkdir -p $X $T/r-gen $T/classes $T/test-classes/com/android/tools
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
S=() P=()
for aar in $T/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(pkg "$d/AndroidManifest.xml")")   # libraries whose code reads their own R
done
# aapt1 knows no <id> tag (aapt2 only), and Debian's framework-res (API 29) has no android:lStar (API 31).
find $X -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
A=(); [ -d example/assets ] && A=(-A example/assets)   # the example app's assets (its fallbacks file)
aapt package -f -m --auto-add-overlay -M $M -S src/main/res "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -F $T/res.ap_ -J $T/r-gen --output-text-symbols $T
# The project's own R.java is checked in and kept out of javac (pom.xml): aapt's R for the same package answers
# at run time. Fail if an entry that res defines has another number than the checked-in one; anim is excepted,
# since aapt1 gives type id 0x01 to attr only (res/values/public.xml moves anim to 0x7f02).
R=$(pkg $M | tr . /)/R.java
awk '/ class /{t=$(NF-1)} / static int [A-Za-z_]/{gsub(/[=;]/," "); print "int", t, $4, $5}' src/main/java/$R |
  awk 'NR==FNR { if ($1 == "int") v[$2" "$3]=$4; next } $2 != "anim" && ($2" "$3) in v && v[$2" "$3] != $4' $T/R.txt - |
  grep . && { echo "android-res.sh: ids above in src/main/java/$R differ from res (pin them in res/values/public.xml)" >&2; exit 1; }
javac -nowarn -d $T/classes $(find $T/r-gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/$M" "$PWD/$T/res.ap_" "$(pkg $M)" > $T/test-classes/com/android/tools/test_config.properties
