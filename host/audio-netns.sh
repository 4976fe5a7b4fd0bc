#!/usr/bin/env bash
# The audio job's test hosts. The phone (the app in Robolectric) and the stand-in TV both bind UDP
# port 21454, so each runs in a network namespace of its own, made here and joined by a veth pair
# that carries only 10.231.0.0/30: the phone at 10.231.0.1, the TV at 10.231.0.2. Nothing else is
# routed. Needs root and iproute2 (installed when missing); the namespaces go when it ends.
#
#   bash host/audio-netns.sh [FILE]             the start (README): the TV in its namespace, the
#                                               host (BeamHost) in the phone's, commands from FILE or stdin
#   bash host/audio-netns.sh --run CMD [ARG...] runs CMD in the phone's namespace with BEAM_TV_NETNS
#                                               and BEAM_TV_ADDRESS naming the TV's (the audio test)
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v ip >/dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq iproute2 >/dev/null
fi
# Namespaces left by a run that was killed (its process is gone) are removed first.
for ns in $(ip netns list | awk '/^beam(phone|tv)-[0-9]+/ {print $1}'); do
    kill -0 "${ns##*-}" 2>/dev/null || ip netns del "$ns"
done
phone=beamphone-$$
tv=beamtv-$$
pids=()
cleanup() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
    ip netns del "$phone" 2>/dev/null || true
    ip netns del "$tv" 2>/dev/null || true
}
trap cleanup EXIT
trap 'exit 143' INT TERM
ip netns add "$phone"
ip netns add "$tv"
ip link add veth0 netns "$phone" type veth peer name veth0 netns "$tv"
ip -n "$phone" addr add 10.231.0.1/30 dev veth0
ip -n "$tv" addr add 10.231.0.2/30 dev veth0
for ns in "$phone" "$tv"; do
    ip -n "$ns" link set lo up
    ip -n "$ns" link set veth0 up
done

if [ "${1:-}" = "--run" ]; then
    shift
    ip netns exec "$phone" env BEAM_TV_NETNS="$tv" BEAM_TV_ADDRESS=10.231.0.2 "$@" &
    pids+=($!)
    wait "${pids[-1]}"
    exit
fi

mvn -o -q test-compile
ip netns exec "$tv" java -cp target/classes com.tallavik.stubs.tv.StandInTv --name "Living Room" --pin 1234 \
    --bind 10.231.0.2 < /dev/null > >(sed -u 's/^/tv: /') 2>&1 &
pids+=($!)
ip netns exec "$phone" mvn -o -q exec:java -Dexec.args="--tv 10.231.0.2:21450 $*"
