#!/usr/bin/env bash
# One command from a clean checkout: missing tools, a JDK 21+ for the tests, then the Maven reactor.
# Arguments replace the default goal: ./build.sh clean test
set -euo pipefail
cd "$(dirname "$0")"
missing=()
command -v javac >/dev/null || missing+=(default-jdk-headless)  # JDK 17 runs Maven, javac, kotlinc
command -v mvn   >/dev/null || missing+=(maven)
command -v unzip >/dev/null || missing+=(unzip)                 # for android-deps/prepare-aars.sh
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}" >/dev/null
fi
# newest JDK 21+ of this machine's architecture under /usr/lib/jvm, unless TEST_JAVA_HOME is set
arch=$(uname -m); case $arch in arm64) arch=aarch64;; amd64) arch=x86_64;; esac
test_jdk=${TEST_JAVA_HOME:-}
if [ -z "$test_jdk" ]; then
  best=0
  for d in /usr/lib/jvm/*/; do
    d=${d%/}; [ -x "$d/bin/java" ] && [ -f "$d/release" ] || continue
    v=$(sed -n 's/^JAVA_VERSION="\([0-9]*\).*/\1/p' "$d/release")
    a=$(sed -n 's/^OS_ARCH="\(.*\)"/\1/p' "$d/release"); case $a in amd64) a=x86_64;; arm64) a=aarch64;; esac
    if [ -n "$v" ] && [ "$v" -ge 21 ] && [ "$v" -gt "$best" ] && [ "$a" = "$arch" ]; then best=$v test_jdk=$d; fi
  done
fi
if [ -n "${TEST_JAVA_HOME:-}" ] && [ ! -x "$test_jdk/bin/java" ]; then
  echo "build.sh: TEST_JAVA_HOME=$TEST_JAVA_HOME has no bin/java" >&2; exit 1
fi
if [ -z "$test_jdk" ]; then
  echo "build.sh: no JDK 21+ for $arch under /usr/lib/jvm (the tests need one): install e.g. Temurin 25" >&2
  echo "  (/usr/lib/jvm/temurin-25-jdk-amd64 or -arm64), or set TEST_JAVA_HOME=/path/to/jdk21+" >&2
  exit 1
fi
echo "build.sh: tests on $test_jdk"
exec mvn -B -Dtest.jvm="$test_jdk/bin/java" "${@:-test}"   # no -q: keep Surefire's "Tests run:" lines
