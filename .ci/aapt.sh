#!/usr/bin/env bash
# Unpacks the AARs, makes R and the resource package with Debian's aapt, and points Robolectric at them.
set -e
t=target; mkdir -p $t/classes $t/generated-sources/aapt $t/test-classes/com/android/tools
res='-S src/main/res'; pk=''
for a in $t/aar/*.aar; do d=$t/aar-ex/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  [ -d $d/res ] && res="$res -S $d/res"
  if [ -s $d/R.txt ]; then p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk="$pk${pk:+:}$p"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets -I "$1" \
  -J $t/generated-sources/aapt --extra-packages $pk -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.belsanex.SurahAlFalaq\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$t/resources.ap_ $PWD/src/main/assets > $t/test-classes/com/android/tools/test_config.properties
