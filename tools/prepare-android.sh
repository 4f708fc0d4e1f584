#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars and target/test-aars, puts their classes on the class path, and compiles the resources
# with Debian's aapt into target/resources.ap_ together with the libraries' R classes.
set -eu
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/r-scratch $t/generated-sources/r
mkdir -p $t/aar $t/r-scratch $t/generated-sources/r $t/classes $t/test-classes

res=() packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know aapt2's shorthand <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.fragment's R is committed under src/main/java
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.fragment ]; then packages+=("$package"); fi
done

# Robolectric's own AARs (androidx.test): classes only, for the tests
for aar in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] && continue
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/test-classes
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets -F $t/resources.ap_ -J $t/r-scratch \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# the app's own R (net.alvedor.jmq.mobileapp) is committed; only the libraries' R are compiled
for package in "${packages[@]}"; do
  path=${package//.//}
  mkdir -p $t/generated-sources/r/$path
  cp $t/r-scratch/$path/R.java $t/generated-sources/r/$path/R.java
done
