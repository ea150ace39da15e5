// Local stand-in for the app's hosted Parse backend, for tests: parse-server on
// http://127.0.0.1:1337/parse (PostgreSQL database, files on disk under run/files), with
// a stand-in for the device push gateway and for the mail gateway that record what they
// are handed as JSON lines under run/ (push.jsonl, mail.jsonl) instead of delivering it.
'use strict';
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const record = require('./record');

const RUN_DIR = record.RUN_DIR;
const APP_ID = 'YOUR_PARSE_APPLICATION_ID';
const CLIENT_KEY = 'YOUR_PARSE_CLIENT_KEY';
const MASTER_KEY = process.env.PARSE_MASTER_KEY || 'LOCAL_MASTER_KEY';
const PORT = 1337;
const SERVER_URL = `http://127.0.0.1:${PORT}/parse`;
const DATABASE_URI = process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse';

fs.mkdirSync(RUN_DIR, { recursive: true });
process.chdir(RUN_DIR); // the files adapter and the logs live relative to the working directory

// Stand-in for the device push gateway: records each push it is handed and reports it sent.
const pushAdapter = {
  getValidPushTypes: () => ['android', 'ios', 'osx', 'tvos', 'web'],
  async send(body, installations, pushStatusId) {
    record('push', {
      pushStatus: pushStatusId,
      data: body.data,
      installations: installations.map(i => ({
        installationId: i.installationId, deviceType: i.deviceType, deviceToken: i.deviceToken,
        user: i.user && i.user.objectId,
      })),
    });
    return installations.map(i => ({
      transmitted: true, device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
    }));
  },
};

// Stand-in for the mail gateway: records each mail parse-server sends (password reset, ...).
const emailAdapter = {
  async sendMail({ to, subject, text }) {
    record('mail', { kind: 'mail', from: null, to: [to], subject, text });
  },
  async sendPasswordResetEmail({ link, appName, user }) {
    record('mail', {
      kind: 'passwordReset', from: null, to: [user.get('email')],
      subject: `Password Reset for ${appName}`, text: `Reset your password: ${link}`, link,
    });
  },
  async sendVerificationEmail({ link, appName, user }) {
    record('mail', {
      kind: 'verification', from: null, to: [user.get('email')],
      subject: `Please verify your e-mail for ${appName}`, text: `Verify your e-mail: ${link}`, link,
    });
  },
};

async function main() {
  const server = new ParseServer({
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    appName: 'SocialSphere (local)',
    databaseURI: DATABASE_URI,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    allowClientClassCreation: true,
    // As on the hosted service: new users are publicly readable, and e-mail addresses are
    // readable by whoever may read the user (the app reads other users' addresses). parse-server
    // always hides `email` from '*'; an empty list for 'authenticated' lifts that for any
    // request with a session (the app always has one, anonymous or not).
    enforcePrivateUsers: false,
    protectedFields: { _User: { '*': ['email'], authenticated: [] } },
    verifyUserEmails: false,
    // As on the hosted service: a reset request for an unknown address is refused.
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
    emailAdapter,
    push: { adapter: pushAdapter },
    encodeParseObjectInCloudFunction: true,
    logsFolder: path.join(RUN_DIR, 'logs'),
  });
  await server.start();

  const app = express();
  // The hosted service let the app send pushes with its client key ("client push enabled");
  // parse-server wants the master key, so the app's own push requests get it here.
  app.post('/parse/push', (req, res, next) => {
    if (req.get('X-Parse-Application-Id') === APP_ID && req.get('X-Parse-Client-Key') === CLIENT_KEY) {
      req.headers['x-parse-master-key'] = MASTER_KEY;
    }
    next();
  });
  app.get('/stub/info', (req, res) => res.json({ runDir: RUN_DIR, pid: process.pid }));
  app.use('/parse', server.app);
  app.listen(PORT, '127.0.0.1', () => console.log(`parse-server listening on ${SERVER_URL}`));
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
