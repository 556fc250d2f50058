#!/usr/bin/env python3
"""Drone stand-in: a plain replacement for the real drone, not a rebuilt one, so that the app
runs against this machine. It takes the drone's text commands on 127.0.0.1 at the port that the
app's drone.port names (8899 in the pom), answers the sender as the drone does, and from the first
"command" on sends a state line every 100 ms to the sender's address on port 8890.

    python3 stubs/drone.py [port]
"""
import socket
import sys
import threading
import time

MOVES = {"forward", "back", "left", "right", "up", "down"}
RANGES = {"move": (20, 500), "cw": (1, 360), "ccw": (1, 360), "speed": (10, 100)}


class Drone:
    def __init__(self):
        self.lock = threading.Lock()
        self.flying = False
        self.height = 0
        self.yaw = 0
        self.speed = 100
        self.battery = 100.0
        self.took_off_at = None
        self.flight_seconds = 0

    def handle(self, text):
        """Carries out one command and gives the drone's answer."""
        words = text.split()
        if not words:
            return "error"
        name, args = words[0], words[1:]
        with self.lock:
            if name == "command" and not args:
                return "ok"
            if name == "takeoff" and not args:
                if not self.flying:
                    self.flying, self.height, self.took_off_at = True, 80, time.time()
                return "ok"
            if name in ("land", "emergency") and not args:
                self.land()
                return "ok"
            if name == "flip" and args in (["f"], ["b"], ["l"], ["r"]):
                return "ok" if self.flying else "error Motor stop"
            kind = "move" if name in MOVES else name
            if kind not in RANGES or len(args) != 1 or not args[0].isdigit():
                return "error"
            value = int(args[0])
            low, high = RANGES[kind]
            if not low <= value <= high:
                return "error"
            if kind == "speed":
                self.speed = value
                return "ok"
            if not self.flying:
                return "error Motor stop"
            if name == "up":
                self.height += value
            elif name == "down":
                self.height = max(20, self.height - value)
            elif kind in ("cw", "ccw"):
                self.yaw = (self.yaw + (value if kind == "cw" else -value) + 180) % 360 - 180
            return "ok"

    def land(self):
        if self.flying:
            self.flight_seconds += int(time.time() - self.took_off_at)
        self.flying, self.height = False, 0

    def state(self):
        with self.lock:
            self.battery = max(0.0, self.battery - 0.01)
            flight = self.flight_seconds + (int(time.time() - self.took_off_at) if self.flying else 0)
            return ("pitch:0;roll:0;yaw:%d;vgx:0;vgy:0;vgz:0;templ:40;temph:42;tof:%d;h:%d;bat:%d;"
                    "baro:%.2f;time:%d;agx:0.00;agy:0.00;agz:-1000.00;\r\n"
                    % (self.yaw, self.height + 10, self.height, self.battery,
                       100 + self.height / 100, flight))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8899
    drone = Drone()
    commands = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    commands.bind(("127.0.0.1", port))
    state_to = []

    def send_state():
        sender = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        while True:
            sender.sendto(drone.state().encode(), (state_to[0], 8890))
            time.sleep(0.1)

    print("drone stand-in listening on 127.0.0.1:%d" % port, flush=True)
    while True:
        data, address = commands.recvfrom(1518)
        text = data.decode(errors="replace").strip()
        answer = drone.handle(text)
        print("%s -> %s" % (text, answer), flush=True)
        commands.sendto(answer.encode(), address)
        if text == "command" and not state_to:
            state_to.append(address[0])
            threading.Thread(target=send_state, daemon=True).start()


if __name__ == "__main__":
    main()
