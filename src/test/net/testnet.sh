#!/bin/sh
# 测试网络：网络命名空间gmrtest中运行snmpd，接口10.231.0.2/29（与主机端10.231.0.1/29由veth相连）
# 和10.231.0.9/29；主机经10.231.0.2路由到10.231.0.8/29。测试只使用这些地址。
# 用法（root）：testnet.sh up | down
NS=gmrtest
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=/tmp/galmeren-testnet
case "$1" in
up)
	sh "$0" down
	set -e
	ip netns add $NS
	ip link add gmr0 type veth peer name gmr1
	ip link set gmr1 netns $NS
	ip addr add 10.231.0.1/29 dev gmr0
	ip link set gmr0 up
	ip netns exec $NS ip link set lo up
	ip netns exec $NS ip addr add 10.231.0.2/29 dev gmr1
	ip netns exec $NS ip link set gmr1 up
	ip netns exec $NS ip link add gmr2 type veth peer name gmr3
	ip netns exec $NS ip addr add 10.231.0.9/29 dev gmr2
	ip netns exec $NS ip link set gmr2 up
	ip netns exec $NS ip link set gmr3 up
	ip route add 10.231.0.8/29 via 10.231.0.2
	mkdir -p $RUN
	ip netns exec $NS env MIBS= SNMP_PERSISTENT_DIR=$RUN/persist snmpd -C -c "$DIR/snmpd.conf" \
		-Lf $RUN/snmpd.log -p $RUN/snmpd.pid -I -smux >/dev/null 2>&1
	sleep 1
	;;
down)
	[ -f $RUN/snmpd.pid ] && kill "$(cat $RUN/snmpd.pid)" 2>/dev/null
	ip link del gmr0 2>/dev/null
	ip netns del $NS 2>/dev/null
	rm -rf $RUN
	;;
esac
exit 0
