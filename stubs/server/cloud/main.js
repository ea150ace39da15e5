// Cloud code of the local stand-in for the app's hosted backend. Each function is written
// from the app's callers (SyncManager, JoinCodeVerifier, BaseJoinCodeActivity,
// WhirliiNotifications, VendorManager). Mail and SMS have no gateway here: sendEmail,
// sendEmailReal and sendSMS stand in for the mail and SMS gateways, append what they would
// send to run/mail.jsonl and run/sms.jsonl and answer as a gateway would.
'use strict';
const crypto = require('crypto');
const record = require('../record');

const M = { useMasterKey: true };
const CODE_ALPHABET = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789'; // upper case, no 0/O or 1/I
const CODE_LENGTH = 6;
const PRIVATE = 1; // SphereEntity_test.privacyMode of a private album

function fail(message) {
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
}

function findSphere(id) {
  return id ? new Parse.Query('SphereEntity_test').equalTo('objectId', id).first(M) : undefined;
}

function isOwner(sphere, user) {
  const ownerUser = sphere.get('ownerUser');
  return sphere.get('owner') === user.id || (ownerUser && ownerUser.id === user.id);
}

function isSharedWith(sphere, user) {
  return (sphere.get('sharedUsers') || []).some(u => u && u.id === user.id);
}

// SyncManager.generateShareCode: {} -> a String code, unused by any Token row. The client
// itself then saves the Token {shareCode, sphere, user, ...}.
Parse.Cloud.define('genShareCode', async () => {
  for (let attempt = 0; attempt < 50; attempt++) {
    let code = '';
    for (let i = 0; i < CODE_LENGTH; i++) code += CODE_ALPHABET[crypto.randomInt(CODE_ALPHABET.length)];
    if (!(await new Parse.Query('Token').equalTo('shareCode', code).first(M))) return code;
  }
  fail('no free share code found');
});

// JoinCodeVerifier / BaseJoinCodeActivity.verifyCode: {code} (upper-cased) ->
//   [Token, SphereEntity_test]        the caller then calls giveAccessToSphere;
//   [Token, SphereEntity_test, true]  the user already has access (owner or shared user);
//   0   no Token has this code ("Provided code does not match");
//   -1  the code's album no longer exists ("This code is no longer valid");
//   1   private album with no open invitation left (avAccessCodes <= 0; same message).
Parse.Cloud.define('verifyShareCode', async ({ params, user }) => {
  const code = typeof params.code === 'string' ? params.code.trim().toUpperCase() : '';
  if (!code) return 0;
  const token = await new Parse.Query('Token').equalTo('shareCode', code).first(M);
  if (!token) return 0;
  const sphere = await findSphere(token.get('sphere') && token.get('sphere').id);
  if (!sphere) return -1;
  if (user && (isOwner(sphere, user) || isSharedWith(sphere, user))) return [token, sphere, true];
  if (sphere.get('privacyMode') === PRIVATE && !(sphere.get('avAccessCodes') > 0)) return 1;
  return [token, sphere];
});

// After a 2-element verifyShareCode answer: {sphereId, writePermission} -> the album
// (with data; the caller reads ownerUser and downloads it). Gives the calling user read
// (and, when asked, write) access and adds them to the album's user lists as the app's own
// Sphere.shareWithUsers does; a private album uses up one open invitation.
Parse.Cloud.define('giveAccessToSphere', async ({ params, user }) => {
  if (!user) throw new Parse.Error(Parse.Error.SESSION_MISSING, 'a signed-in (or anonymous) user is required');
  const sphere = await findSphere(typeof params.sphereId === 'string' ? params.sphereId : null);
  if (!sphere) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'album not found');
  const write = params.writePermission === true;
  const owner = isOwner(sphere, user);
  const newcomer = !owner && !isSharedWith(sphere, user);
  if (newcomer && sphere.get('privacyMode') === PRIVATE) {
    if (!(sphere.get('avAccessCodes') > 0)) fail('this album has no open invitation');
    sphere.increment('avAccessCodes', -1);
  }

  const acl = sphere.getACL() || new Parse.ACL();
  acl.setReadAccess(user.id, true);
  if (write) acl.setWriteAccess(user.id, true);
  sphere.setACL(acl);
  const me = Parse.User.createWithoutData(user.id);
  if (!owner) {
    sphere.addUnique('sharedUsers', me);
    sphere.addUnique(write ? 'usersWrite' : 'usersRead', me);
    sphere.set('shared', 1);
  }
  await sphere.save(null, M);
  if (newcomer) {
    me.increment('countSharedSpheres');
    await me.save(null, M);
  }
  return sphere;
});

function addressList(to) {
  const list = (Array.isArray(to) ? to : [to]).map(t => (t && typeof t === 'object' ? t.email : t));
  if (list.length === 0 || list.some(a => typeof a !== 'string' || !/^[^@\s]+@[^@\s]+$/.test(a))) {
    fail('invalid recipient address');
  }
  return list;
}

function mail(kind, { params, user }) {
  const to = addressList(params.to);
  if (typeof params.subject !== 'string' || typeof params.text !== 'string') fail('subject and text are required');
  const id = crypto.randomUUID();
  record('mail', {
    kind, id, user: user ? user.id : null,
    from: { email: params.from_email || null, name: params.from_name || null },
    to, subject: params.subject, text: params.text,
  });
  return to.map(email => ({ email, status: 'sent', id }));
}

// WhirliiNotifications.sendEmailNotification: {text, subject, from_email, from_name,
// to: [{email}]} -> [{email, status: "sent", id}] (the caller ignores the answer).
Parse.Cloud.define('sendEmail', request => mail('sendEmail', request));

// VendorManager.requestCallToVendor: {subject, from_name, from_email, to: "<address>", text}
// -> [{email, status: "sent", id}] (the caller ignores the answer).
Parse.Cloud.define('sendEmailReal', request => mail('sendEmailReal', request));

// VendorManager: {content, to: "+<number>"} or {content, to, twilioNumber} (the sender
// number) -> {sid, status: "queued", to, from, body} (the callers only log it).
Parse.Cloud.define('sendSMS', ({ params, user }) => {
  const to = params.to;
  if (typeof to !== 'string' || !/^\+\d{6,15}$/.test(to.replace(/[\s()-]/g, ''))) {
    fail("a 'to' phone number in international form (+<digits>) is required");
  }
  if (typeof params.content !== 'string' || !params.content) fail('content is required');
  const sms = {
    sid: 'SM' + crypto.randomBytes(16).toString('hex'), status: 'queued',
    to, from: typeof params.twilioNumber === 'string' ? params.twilioNumber : null, body: params.content,
  };
  record('sms', { kind: 'sendSMS', user: user ? user.id : null, ...sms });
  return sms;
});

// Hosted Parse reached Android devices without a push token through its own connection;
// here the push gateway stand-in registers such an installation with a token of its own,
// so that pushes to it are handed to the gateway (parse-server only pushes to tokens).
Parse.Cloud.beforeSave(Parse.Installation, ({ object }) => {
  if (!object.get('deviceToken') && object.get('installationId')) {
    object.set('deviceToken', 'local-' + object.get('installationId'));
  }
});
