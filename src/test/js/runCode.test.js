// runCode() of the Blockly page's own script, in a headless Blockly workspace, with a recording Drone.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const vm = require('vm');

global.Blockly = require('blockly');
global.javascript = require('blockly/javascript');
vm.runInThisContext(fs.readFileSync(path.join(__dirname, '../../main/assets/blockly/drone.js'), 'utf8'));

function number(value) {
    return {VALUE: {block: {type: 'math_number', fields: {NUM: value}}}};
}

test('runCode calls the bridge block by block, each after the previous was acknowledged', async () => {
    const calls = [];
    let unanswered = false, polls = 0;
    const command = (name) => (...args) => {
        assert.ok(!unanswered, name + ' went out before the previous command was acknowledged');
        calls.push([name, ...args]);
        unanswered = true;
        polls = 0;
    };
    global.Drone = {
        takeoff: command('takeoff'), flyForward: command('flyForward'),
        rotateRight: command('rotateRight'), land: command('land'),
        getYaw: () => 89.6,
        receivedOK() {
            if (++polls < 3) return false;
            unanswered = false;
            return true;
        }
    };
    global.workspace = new Blockly.Workspace();
    Blockly.serialization.workspaces.load({blocks: {blocks: [{
        type: 'drone_takeoff', next: {block: {
            type: 'controls_repeat_ext', inputs: {
                TIMES: {block: {type: 'math_number', fields: {NUM: 2}}},
                DO: {block: {type: 'drone_flyForward', inputs: number(50), next: {block: {
                    type: 'drone_flyForward', inputs: number(30), next: {block: {
                        type: 'drone_rotateRight', inputs: {VALUE: {block: {type: 'drone_getYaw'}}}}}}}}}},
            next: {block: {type: 'drone_land'}}}}}]}}, workspace);

    await runCode();

    assert.deepStrictEqual(calls, [['takeoff'],
        ['flyForward', 50], ['flyForward', 30], ['rotateRight', 90],
        ['flyForward', 50], ['flyForward', 30], ['rotateRight', 90], ['land']]);
    assert.ok(!unanswered, 'runCode ends once the last command was acknowledged');
});
