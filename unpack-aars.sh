#!/bin/sh
# Maven puts no AAR on a class path. This unpacks each AAR that the build copied to target/aar:
# its classes go into target/classes, its res/ to aapt, which packages them with the manifest into
# target/app.ap_ (for Robolectric) and writes the R classes into target/r.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-x r
mkdir -p aar-x r classes
res=""
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  # Native libraries are left out: they can't load on the JVM. (unzip cautions on stderr when an
  # AAR has none.)
  unzip -qq -o "$aar" -x 'jni/*' -d "$dir" 2>/dev/null
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt is older than these AARs: it knows no lStar and no <id> element.
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
    fi
    res="$res -S $dir/res"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.common
