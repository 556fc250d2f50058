/*
 * The page's own script: a block for each call of the app's Drone bridge
 * (BlocklyWebViewFragment.JsObject), the toolbox, and runCode(), which the app calls on Run.
 */

// Bridge method, block text; %1 is the block's number input.
var DRONE_COMMANDS = [
    ['takeoff', 'take off'],
    ['land', 'land'],
    ['flyForward', 'fly forward %1 cm'],
    ['flyBackward', 'fly backward %1 cm'],
    ['flyLeft', 'fly left %1 cm'],
    ['flyRight', 'fly right %1 cm'],
    ['flyUp', 'fly up %1 cm'],
    ['flyDown', 'fly down %1 cm'],
    ['rotateLeft', 'rotate left %1 degrees'],
    ['rotateRight', 'rotate right %1 degrees'],
    ['flipForward', 'flip forward'],
    ['flipBackward', 'flip backward'],
    ['flipLeft', 'flip left'],
    ['flipRight', 'flip right'],
    ['setSpeed', 'set speed %1 cm/s']
];

var DRONE_READINGS = [
    ['getBatteryLevel', 'battery %'],
    ['getTOF', 'ToF distance'],
    ['getHeight', 'height'],
    ['getBarometer', 'barometer'],
    ['getTemperature', 'temperature'],
    ['getSpeedX', 'speed x'],
    ['getSpeedY', 'speed y'],
    ['getSpeedZ', 'speed z'],
    ['getPitch', 'pitch'],
    ['getRoll', 'roll'],
    ['getYaw', 'yaw'],
    ['getAccelerationX', 'acceleration x'],
    ['getAccelerationY', 'acceleration y'],
    ['getAccelerationZ', 'acceleration z'],
    ['getFlyTime', 'flight time']
];

var generator = javascript.javascriptGenerator;

DRONE_COMMANDS.forEach(function (command) {
    var method = command[0], hasValue = command[1].indexOf('%1') >= 0;
    Blockly.common.defineBlocksWithJsonArray([{
        type: 'drone_' + method,
        message0: command[1],
        args0: hasValue ? [{type: 'input_value', name: 'VALUE', check: 'Number'}] : [],
        inputsInline: true,
        previousStatement: null,
        nextStatement: null,
        colour: 200
    }]);
    generator.forBlock['drone_' + method] = function (block) {
        var value = hasValue ? 'Math.round(' + (generator.valueToCode(block, 'VALUE', javascript.Order.NONE) || 0) + ')' : '';
        return 'await droneCommand(function () { Drone.' + method + '(' + value + '); });\n';
    };
});

DRONE_READINGS.forEach(function (reading) {
    Blockly.common.defineBlocksWithJsonArray([{
        type: 'drone_' + reading[0],
        message0: reading[1],
        output: 'Number',
        colour: 160
    }]);
    generator.forBlock['drone_' + reading[0]] = function () {
        return ['Drone.' + reading[0] + '()', javascript.Order.FUNCTION_CALL];
    };
});

function numberBlock(type, value) {
    return {kind: 'block', type: type, inputs: {VALUE: {shadow: {type: 'math_number', fields: {NUM: value}}}}};
}

var TOOLBOX = {
    kind: 'categoryToolbox',
    contents: [
        {kind: 'category', name: 'Logic', categorystyle: 'logic_category', contents: [
            {kind: 'block', type: 'controls_if'},
            {kind: 'block', type: 'logic_compare'},
            {kind: 'block', type: 'logic_operation'},
            {kind: 'block', type: 'logic_negate'},
            {kind: 'block', type: 'logic_boolean'}]},
        {kind: 'category', name: 'Loops', categorystyle: 'loop_category', contents: [
            {kind: 'block', type: 'controls_repeat_ext', inputs: {TIMES: {shadow: {type: 'math_number', fields: {NUM: 2}}}}},
            {kind: 'block', type: 'controls_whileUntil'},
            {kind: 'block', type: 'controls_flow_statements'}]},
        {kind: 'category', name: 'Math', categorystyle: 'math_category', contents: [
            {kind: 'block', type: 'math_number'},
            {kind: 'block', type: 'math_arithmetic'},
            {kind: 'block', type: 'math_round'}]},
        {kind: 'category', name: 'Variables', categorystyle: 'variable_category', custom: 'VARIABLE'},
        {kind: 'category', name: 'Drone', colour: 200, contents: DRONE_COMMANDS.map(function (command) {
            return command[1].indexOf('%1') >= 0 ? numberBlock('drone_' + command[0], command[0].indexOf('rotate') === 0 ? 90 : 50)
                : {kind: 'block', type: 'drone_' + command[0]};
        }).concat(DRONE_READINGS.map(function (reading) {
            return {kind: 'block', type: 'drone_' + reading[0]};
        }))}
    ]
};

// Sends one command, then waits until the drone has answered it (Drone.receivedOK()).
function droneCommand(send) {
    send();
    return new Promise(function (resolve) {
        (function wait() {
            if (Drone.receivedOK()) {
                resolve();
            } else {
                setTimeout(wait, 100);
            }
        })();
    });
}

// Called by the app on Run: runs the workspace's blocks as JavaScript.
function runCode() {
    var AsyncFunction = Object.getPrototypeOf(async function () {}).constructor;
    return new AsyncFunction(generator.workspaceToCode(workspace))();
}
