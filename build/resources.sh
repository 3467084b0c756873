#!/bin/sh
# Puts the classes of the AAR libraries on the class path and compiles all resources with aapt into
# <build folder>/resources.ap_ (target by default) and the R classes (the app's and each library's).
set -e
t=${1:-target}; rm -rf $t/aarres; mkdir -p $t/aarres $t/classes $t/generated-sources/r
S=""; P=""
for a in $t/aar/*.aar; do
  n=$(basename $a .aar)
  unzip -p $a classes.jar > $t/aarres/classes.jar && unzip -qo $t/aarres/classes.jar -d $t/classes
  if unzip -l $a | grep -q ' res/'; then
    unzip -qo $a 'res/*' -d $t/aarres/$n; S="$S -S $t/aarres/$n/res"
    P="$P:$(unzip -p $a AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)"
  fi
done
# Debian's aapt knows neither <id> tags nor attributes newer than its framework
find $t/aarres -name '*.xml' | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d'
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  --extra-packages com.mobile.bizo.videolibrary:com.mobile.bizo.applibrary$P
