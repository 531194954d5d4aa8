#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths and
# makes R and target/resources.ap_ with Debian's aapt. Run by Maven in generate-sources.
set -e
T=target
rm -rf $T/aarx $T/generated-sources/r && mkdir -p $T/aarx $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for aar in $(ls $T/aar/*.aar | sort); do
  d=$T/aarx/$(basename $aar .aar)
  unzip -q -o $aar -d $d
  out=$T/classes; case $(basename $aar) in androidx.test.*) out=$T/test-classes;; esac
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -q -o $jar -d $out; done
  [ $out = $T/test-classes ] && continue
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  [ -d $d/res ] || continue
  # aapt v10 knows neither android:lStar (API 31) nor aapt2's <id> tags.
  for f in $d/res/values*/*.xml; do
    sed -i -e '/name="android:lStar"/d' -e 's/<id name=/<item type="id" name=/g' $f
  done
  res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $T/generated-sources/r -F $T/resources.ap_
# androidx.core reads this index when it inflates colour selectors; aapt drops the attribute.
sed -i 's/\( *public static final int ColorStateListItem_\)lStar\( = [0-9]*;\)/&\n\1android_lStar\2/' \
  $(grep -rl ColorStateListItem_lStar $T/generated-sources/r)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ai.obderel.app
P
