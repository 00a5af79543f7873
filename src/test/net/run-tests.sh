#!/bin/sh
# 构建并运行测试（root，需要snmpd和iproute2）：建立测试网络，运行mvn package，结束后拆除测试网络。
# 测试JVM的主机名解析只查target/hosts，不向DNS发送请求。
cd "$(dirname "$0")/../../.." || exit 1
sh src/test/net/testnet.sh up || exit 1
trap 'sh src/test/net/testnet.sh down' EXIT
mkdir -p target
printf '127.0.0.1 localhost %s\n' "$(hostname)" > target/hosts
mvn -B package -DargLine="-Djdk.net.hosts.file=$PWD/target/hosts"
