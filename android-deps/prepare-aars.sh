#!/usr/bin/env bash
# prepare-aars.sh AAR_DIR WORK_DIR CLASSES_DIR R_SRC_DIR: unzip the AARs, merge classes.jar + libs/*.jar
# into CLASSES_DIR (keep *.kotlin_module); write R.java per AAR package, ids assigned in the 0x7e range
# (R.txt holds placeholders), android: attrs as android.R.attr.X.
set -euo pipefail
src=$1 work=$2 classes=$3 out=$4
rm -rf "$work" "$out"; mkdir -p "$work" "$classes" "$out"
uz() { unzip -q -o "$@" || [ $? -eq 11 ]; }   # 11 = "no matching files": not an error here
for aar in "$src"/*.aar; do
  name=$(basename "$aar" .aar)
  uz "$aar" classes.jar 'libs/*' R.txt AndroidManifest.xml -d "$work/$name"
  for j in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
    if [ -f "$j" ]; then uz "$j" -x META-INF/MANIFEST.MF 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$classes"; fi
  done
done
echo "prepare-aars: $(ls "$work" | wc -l) AARs, $(find "$classes" -name '*.class' | wc -l) classes"
for d in "$work"/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && echo "$pkg $d/R.txt"
done | sort -u -k1,1 > "$work/packages.txt"
awk -v out="$out" '
  { pk[NR]=$1; rt[NR]=$2; n=NR }
  END {
    for (i=1;i<=n;i++) { f=rt[i]; while ((getline line < f) > 0) { split(line,a," "); if (a[2]!="styleable" && !((a[2] SUBSEP a[3]) in id)) { if (!(a[2] in tix)) { tix[a[2]]=++nt; cnt[a[2]]=0 } id[a[2],a[3]]=sprintf("0x7e%02x%04x", tix[a[2]], cnt[a[2]]++) } } close(f) }
    for (i=1;i<=n;i++) {
      f=rt[i]; p=pk[i]; dir=out "/" p; gsub(/\./,"/",dir); system("mkdir -p " dir); jf=dir "/R.java"
      delete body; ntypes=0; cur=""
      while ((getline line < f) > 0) {
        split(line,a," "); t=a[2]; nm=a[3]
        if (!(t in body)) { body[t]=""; order[++ntypes]=t }
        if (a[1]=="int[]") { cur=nm; body[t]=body[t] "    public static final int[] " nm " = {@" nm "@};\n" }
        else if (t=="styleable") {
          attr=substr(nm, length(cur)+2)
          if (attr ~ /^android_/) v="android.R.attr." substr(attr,9); else v=((("attr" SUBSEP attr) in id) ? id["attr",attr] : "0")
          el[cur, a[4]+0]=v; if (a[4]+1 > len[cur]) len[cur]=a[4]+1
          body[t]=body[t] "    public static final int " nm " = " a[4] ";\n"
        } else body[t]=body[t] "    public static final int " nm " = " id[t,nm] ";\n"
      }
      close(f)
      printf "package %s;\n\n@SuppressWarnings(\"all\")\npublic final class R {\n  private R() {}\n", p > jf
      for (k=1;k<=ntypes;k++) { t=order[k]; s=body[t]; while (match(s,/@[A-Za-z0-9_]+@/)) { key=substr(s,RSTART+1,RLENGTH-2); j=""; for (x=0;x<len[key];x++) j=j (x?", ":"") (((key SUBSEP x) in el) ? el[key,x] : "0"); s=substr(s,1,RSTART-1) j substr(s,RSTART+RLENGTH) }
        printf "  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, s > jf }
      print "}" > jf; close(jf)
      delete order; delete el; delete len
    }
  }' "$work/packages.txt"
echo "prepare-aars: $(find "$out" -name R.java | wc -l) R classes"
