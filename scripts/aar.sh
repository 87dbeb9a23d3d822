#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar on the class paths, then makes R and
# the resources APK from the app's res and the AARs' res with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
t=target
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for a in $t/aar/$scope/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'
    done
  done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S $t/aar/main/appcompat-v7-25.3.1/res -S $t/aar/main/library-5.4.0/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:com.github.amlcurran.showcaseview \
  -J $t/generated-sources/r -F $t/resources.ap_
