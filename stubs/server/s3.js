// Local stand-in for the app's S3 media store, for tests: s3rver on http://127.0.0.1:4569
// with the app's bucket, accepting the app's key pair; objects are kept under run/s3.
'use strict';
const path = require('path');
const S3rver = require('s3rver');
const { DUMMY_ACCOUNT } = require('s3rver/lib/models/account');

const ACCESS_KEY_ID = 'YOUR_AWS_ACCESS_KEY_ID';
const SECRET_KEY = 'YOUR_AWS_SECRET_KEY';
const BUCKET = 'YOUR_AWS_BUCKET_NAME';

DUMMY_ACCOUNT.createKeyPair(ACCESS_KEY_ID, SECRET_KEY);

new S3rver({
  address: '127.0.0.1',
  port: 4569,
  directory: path.join(__dirname, 'run', 's3'),
  configureBuckets: [{ name: BUCKET }],
  // The app's AWS SDK (2.1.4) signs in a legacy way that s3rver does not recompute.
  allowMismatchedSignatures: true,
  silent: false,
}).run().then(
  ({ address, port }) => console.log(`s3rver listening on http://${address}:${port}, bucket ${BUCKET}`),
  err => { console.error(err); process.exit(1); },
);
