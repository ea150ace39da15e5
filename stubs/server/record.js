// Part of the local stand-in for the hosted backend: the push, mail and SMS gateway
// stand-ins deliver nothing; they append what they would send, one JSON object per line,
// to run/push.jsonl, run/mail.jsonl and run/sms.jsonl.
'use strict';
const fs = require('fs');
const path = require('path');

const RUN_DIR = path.join(__dirname, 'run');

module.exports = function record(kind, entry) {
  fs.mkdirSync(RUN_DIR, { recursive: true });
  fs.appendFileSync(path.join(RUN_DIR, `${kind}.jsonl`),
    JSON.stringify({ time: new Date().toISOString(), ...entry }) + '\n');
};
module.exports.RUN_DIR = RUN_DIR;
