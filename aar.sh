# Run by Maven after copy-dependencies put the AARs in target/aar: unpacks their classes into
# target/classes, links all resources into target/app.ap_ and compiles the R classes.
set -eu
cd "$(dirname "$0")"
T=target
[ -f $T/app.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer $T/app.ap_)" ] && exit
mkdir -p $T/classes $T/flat
R=() A=() P=
for a in $T/aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $d.zip && R+=(-R $d.zip)
  [ -d $d/assets ] && A+=(-A $d/assets)
  [ -s $d/R.txt ] && P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
rm -rf $T/gen
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${R[@]}" -R $T/flat/app.zip "${A[@]}" --extra-packages ${P#:} --java $T/gen -o $T/app.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
