#!/bin/bash
# Links the resources with Debian's aapt (shared/ANDROID-BUILD.md): the unpacked AARs give their
# classes, res and assets; aapt writes resources.ap_ and the R classes of the libraries. The app's
# own R classes are the given ones in src/main/java, so the generated copy of its R is dropped.
set -e
cd "$(dirname "$0")/.."
T=target
# R classes for the stand-ins in stubs/android, generated like a library's
pkgs=com.baiiu.filter:com.mikepenz.iconics.view:com.shuyu.gsyvideoplayer
rm -rf $T/aars $T/aar-res $T/assets $T/gen
mkdir -p $T/aars $T/aar-res $T/assets $T/gen $T/classes $T/test-classes/com/android/tools $T/standin
res=()
for a in $T/aar-files/*.aar; do unzip -qo "$a" -d $T/aars/$(basename "$a" .aar); done
for d in $T/aars/*/; do
  n=$(basename "$d")
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x "META-INF/*" 2>/dev/null
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    cp -r "$d"res $T/aar-res/$n
    # Debian's aapt (v1) reads neither the short <id/> form nor android:lStar
    find $T/aar-res/$n -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S $T/aar-res/$n)
  fi
  [ -d "$d"assets ] && cp -r "$d"assets/. $T/assets/
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/android/res "${res[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages "$pkgs" \
  -F $T/resources.ap_
# core reads R.styleable.ColorStateListItem_android_lStar, gone with the dropped lines: let it read lStar
for f in $(grep -rl "int ColorStateListItem_lStar = " $T/gen); do
  sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$f"
done
rm -f $T/gen/com/pridaria/scumv/R.java $T/gen/com/anthonyfdev/dropdownview/R.java $T/gen/q/rorbin/badgeview/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.pridaria.scumv
PROPS
# The stand-in servers' key pair; the test JVM trusts it (argLine in pom.xml)
if [ ! -f $T/standin/standin.p12 ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext SAN=dns:tv.example,dns:danmuproxy.douyu.com,dns:m.huya.com,dns:cdnws.api.huya.com,dns:wsapi.huya.com,dns:api.bilibili.com,dns:api.live.bilibili.com,dns:broadcastlv.chat.bilibili.com,dns:live.douyin.com,dns:webcast5-ws-web-lf.douyin.com \
    -keystore $T/standin/standin.p12 -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
fi
