// Stand-in for the messenger's backend and the video-room server, for tests and runs.
//
// One process, one HTTP server on 127.0.0.1:
// - REST routes of the messenger, matched on the end of the path (any prefix, e.g.
//   /wp-json/<app>/v1/callCreate and its sibling .../dranomex/v1/recordings), each request
//   signed with a device key (BMAuth header);
// - the request-server routes p2p/call/ring and p2p/call/leave;
// - socket.io signalling at path /websocket (callEvent, p2pCall, roomIce, callTrace);
// - the video room: WebSocket /rtc (frames and events as in the SDK stand-in's protocol)
//   and GET /mesh/ping.
// Users, devices, threads, the site id and secret key, ICE servers and call limits come from
// the data file (data.json beside this file); the video room's capacity, report pace, codec
// policy and Mesh settings from the settings file (settings.json), re-read when it changes.
// All state is in memory.
//
// Start: node stubs/server/server.js --port N [--data FILE] [--settings FILE] [--seal names] [--tell HOW]
// (--seal names: the names in a group call's tokens and metadata go out sealed with the thread's relay key;
// --tell HOW: how a recording is told in group calls, in place of the data file's recording.tell.)
// Prints "listening <port>" once ready, then "heard OP {json}" for each p2pCall op and room report it takes in.
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');
const { WebSocketServer } = require('ws');

const args = {};
for (let i = 2; i < process.argv.length; i++) {
  const a = process.argv[i];
  if (a.startsWith('--')) args[a.slice(2)] = process.argv[++i];
}
const port = Number(args.port || 0);
const dataFile = args.data || path.join(__dirname, 'data.json');
const settingsFile = args.settings || path.join(__dirname, 'settings.json');

const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
const site = data.site;
const users = new Map(data.users.map((u) => [Number(u.id), u]));
const threads = new Map(data.threads.map((t) => [Number(t.id), t]));
const devices = data.devices || [];

let settings = JSON.parse(fs.readFileSync(settingsFile, 'utf8'));

// ---------------------------------------------------------------- helpers

const now = () => Date.now();
const nowS = () => Math.floor(Date.now() / 1000);
const randomId = (n) => crypto.randomBytes(n).toString('hex');
const b64url = (s) => Buffer.from(s).toString('base64url');

function send(res, status, body, headers = {}) {
  if (body === undefined) {
    res.writeHead(status, headers);
    res.end();
    return;
  }
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text), ...headers });
  res.end(text);
}

class HttpError extends Error {
  constructor(status, code, message) {
    super(message);
    this.status = status;
    this.code = code;
  }
}

function thread(id) {
  const t = threads.get(Number(id));
  if (!t) throw new HttpError(404, 'no_thread', 'This conversation does not exist');
  return t;
}

function member(t, uid) {
  if (!t.members.includes(uid)) throw new HttpError(403, 'not_participant', 'You are not in this conversation');
}

const isAdmin = (t, uid) => (t.admins || []).includes(uid);
const identityOf = (uid) => `user_${uid}`;
const uidOf = (identity) => Number(String(identity).replace(/^user_/, '')) || 0;
const nameOf = (uid) => (users.get(uid) || {}).name || '';

function iceReply() {
  return { ice_servers: data.iceServers || [], ice_expires_at: nowS() + (data.iceTtlSeconds || 3600) };
}

// A video-room token: header.payload.signature, signed with the site's secret key.
function mintToken(uid, roomName, canPublish, metadata) {
  const header = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
  const payload = b64url(JSON.stringify({
    sub: identityOf(uid),
    name: metadata.name || nameOf(uid),
    metadata: JSON.stringify(metadata),
    exp: nowS() + (data.tokenTtlSeconds || 3600),
    video: { room: roomName, roomJoin: true, canPublish },
  }));
  const sig = crypto.createHmac('sha256', site.secretKey).update(`${header}.${payload}`).digest('base64url');
  return `${header}.${payload}.${sig}`;
}

// The claims of a token, null when it is unreadable or expired (its signature is not checked).
function readToken(token) {
  try {
    const claims = JSON.parse(Buffer.from(String(token).split('.')[1], 'base64url').toString('utf8'));
    if (!claims.video || !claims.video.room || !claims.sub) return null;
    if (claims.exp && claims.exp < nowS()) return null;
    return claims;
  } catch (_) {
    return null;
  }
}

// HChaCha20 of a 32-byte key and 16 nonce bytes: the subkey of XChaCha20.
function hchacha20(key, nonce) {
  const x = new Uint32Array(16);
  x.set([0x61707865, 0x3320646e, 0x79622d32, 0x6b206574]);
  for (let i = 0; i < 8; i++) x[4 + i] = key.readUInt32LE(i * 4);
  for (let i = 0; i < 4; i++) x[12 + i] = nonce.readUInt32LE(i * 4);
  const rot = (v, n) => (v << n) | (v >>> (32 - n));
  const q = (a, b, c, d) => {
    x[a] += x[b]; x[d] = rot(x[d] ^ x[a], 16);
    x[c] += x[d]; x[b] = rot(x[b] ^ x[c], 12);
    x[a] += x[b]; x[d] = rot(x[d] ^ x[a], 8);
    x[c] += x[d]; x[b] = rot(x[b] ^ x[c], 7);
  };
  for (let i = 0; i < 10; i++) {
    q(0, 4, 8, 12); q(1, 5, 9, 13); q(2, 6, 10, 14); q(3, 7, 11, 15);
    q(0, 5, 10, 15); q(1, 6, 11, 12); q(2, 7, 8, 13); q(3, 4, 9, 14);
  }
  const out = Buffer.alloc(32);
  [0, 1, 2, 3, 12, 13, 14, 15].forEach((w, i) => out.writeUInt32LE(x[w], i * 4));
  return out;
}

// A sealed line, "<label>:1." and base64url of the nonce and the XChaCha20-Poly1305 ciphertext
// (tag last, the label as associated data), under the relay key of [label]; [text] as it is
// without --seal names.
function seal(label, text) {
  if (args.seal !== 'names' || !text) return text;
  if (!relayKeys.has(label)) relayKeys.set(label, randomId(32));
  const nonce = crypto.randomBytes(24);
  const cipher = crypto.createCipheriv('chacha20-poly1305', hchacha20(Buffer.from(relayKeys.get(label), 'hex'), nonce.subarray(0, 16)),
    Buffer.concat([Buffer.alloc(4), nonce.subarray(16)]), { authTagLength: 16 });
  cipher.setAAD(Buffer.from(label));
  const body = Buffer.concat([cipher.update(text, 'utf8'), cipher.final(), cipher.getAuthTag()]);
  return `${label}:1.${Buffer.concat([nonce, body]).toString('base64url')}`;
}

// ---------------------------------------------------------------- BMAuth

// The user whose device signed the header, or null. The assertion carries the claims JSON
// verbatim, and the signature (SHA256withRSA) covers that exact text.
function authUser(req) {
  const header = req.headers['x-bm-authorization'] || req.headers.authorization || '';
  const m = /^BMAuth\s+(\S+)$/.exec(header);
  if (!m) return null;
  const text = Buffer.from(m[1], 'base64').toString('utf8');
  const parts = /^\{"claims":(\{.*\}),"token":"([A-Za-z0-9+/=]*)"\}$/s.exec(text);
  if (!parts) return null;
  let claims;
  try {
    claims = JSON.parse(parts[1]);
  } catch (_) {
    return null;
  }
  const uid = Number(claims.user_id);
  if (!users.has(uid) || (site.domain && claims.domain !== site.domain)) return null;
  // The device named in the claims, else any device of that user.
  const own = devices.filter((d) => Number(d.user) === uid);
  const named = own.filter((d) => d.id === claims.device_id);
  const signature = Buffer.from(parts[2], 'base64');
  for (const d of named.length ? named : own) {
    try {
      if (crypto.verify('sha256', Buffer.from(parts[1], 'utf8'), d.publicKey, signature)) return uid;
    } catch (_) { /* a malformed key or signature does not verify */ }
  }
  return null;
}

// ---------------------------------------------------------------- calls (1:1)

const calls = new Map(); // message id (string) -> call
let nextMessageId = 1001;
const socketsOf = new Map(); // uid -> Set of sockets

function callOf(id) {
  return calls.get(String(id));
}

function sideOf(call, uid) {
  if (uid === call.caller) return 'caller';
  if (call.callees.includes(uid)) return 'callee';
  return null;
}

const other = (key) => (key === 'caller' ? 'callee' : 'caller');
const present = (side) => !!(side && side.socket && side.socket.connected);

function emitP2p(side, op, extra = {}) {
  if (present(side)) side.socket.emit('p2pCall', { ...extra, op, call_id: side.call.id, session: side.session });
}

function emitRingOver(call, reason, exceptSession) {
  for (const [session, ring] of call.ringing) {
    if (session === exceptSession) continue;
    if (ring.socket.connected) ring.socket.emit('p2pCall', { op: 'ring_over', reason, call_id: call.id, session });
  }
  call.ringing.clear();
}

// Ends a call. The sides are told with `ended` unless a call event already tells them.
function endCall(call, reason, bySide, tellSides = true) {
  if (call.state === 'ended') return;
  call.state = 'ended';
  call.reason = reason;
  call.endedAt = now();
  if (tellSides) {
    for (const key of ['caller', 'callee']) {
      const side = call.sides[key];
      if (side && side !== bySide) emitP2p(side, 'ended', { reason });
    }
  }
  emitRingOver(call, reason === 'rejected' ? 'declined_elsewhere' : reason, bySide && bySide.session);
}

// The call's room takes over from the direct path: the caller of this gets its token in the
// reply, the other side hears of it as `fallback`.
function toRoom(call, bySide) {
  if (call.mode !== 'sfu') {
    call.mode = 'sfu';
    if (!call.encryptionKey) call.encryptionKey = randomId(32);
    const otherSide = call.sides[other(bySide.key)];
    if (otherSide) emitP2p(otherSide, 'fallback', { sfu: { token: callToken(call, otherSide.uid) } });
  }
  return { token: callToken(call, bySide.uid) };
}

function callToken(call, uid) {
  return mintToken(uid, call.room, true, { name: nameOf(uid), avatar: (users.get(uid) || {}).avatar || '' });
}

function callStateError(call) {
  if (!call) return { ok: false, error: 'no_call' };
  if (call.state === 'ended') return { ok: false, error: 'call_ended', reason: call.reason, state: 'ended' };
  return null;
}

// Compares stream ids such as "1700000000000-3" part by part.
function idAfter(a, b) {
  const x = String(a).split('-').map(Number);
  const y = String(b).split('-').map(Number);
  for (let i = 0; i < Math.max(x.length, y.length); i++) {
    const p = x[i] || 0;
    const q = y[i] || 0;
    if (p !== q) return p > q;
  }
  return false;
}

const p2pOps = {
  join(call, socket, msg) {
    const err = callStateError(call);
    if (err) return err;
    const uid = socket.data.uid;
    const key = sideOf(call, uid);
    if (!key) return { ok: false, error: 'not_participant' };
    let side = call.sides[key];
    const resume = side && side.session === msg.session;
    if (side && !resume) {
      if (key === 'callee' && present(side)) return { ok: false, error: 'answered_elsewhere' };
      // Another instance takes this side over: the connection is built anew.
      call.generation += 1;
    }
    const wasLost = !!side && !present(side);
    if (!resume) {
      side = { key, call, uid, session: msg.session, nonces: new Set(), pulses: [] };
      call.sides[key] = side;
    }
    side.socket = socket;
    socket.data.calls.add(call.id);
    call.ringing.delete(msg.session);
    if (key === 'callee' && call.state === 'ringing') {
      call.state = 'active';
      call.answeredAt = now();
      emitRingOver(call, 'answered_elsewhere', msg.session);
    }
    const peer = call.sides[other(key)];
    const lastId = msg.last_id;
    const replay = call.queues[key]
      .filter((s) => s.generation >= call.generation && (lastId == null || idAfter(s.id, lastId)))
      .map((s) => ({ op: 'signal', call_id: call.id, session: side.session, id: s.id, generation: s.generation, body: s.body }));
    const reply = {
      ok: true,
      role: key === 'caller' ? 'impolite' : 'polite',
      generation: call.generation,
      peer: { present: present(peer), gone: !!peer && !present(peer) },
      replay,
      mode: call.mode,
      sfu: { token: callToken(call, uid) },
      ordered: true,
      ...iceReply(),
    };
    setImmediate(() => {
      if (!present(peer)) return;
      if (!call.readySent) {
        call.readySent = true;
        emitP2p(peer, 'ready');
        emitP2p(side, 'ready');
      } else if (wasLost || !resume) {
        emitP2p(peer, 'peer_back');
      }
    });
    return reply;
  },

  signal(call, socket, msg, side) {
    if (msg.generation != null && Number(msg.generation) < call.generation) {
      return { ok: false, error: 'stale_generation', generation: call.generation };
    }
    if (msg.nonce && side.nonces.has(msg.nonce)) return { ok: true };
    if (msg.nonce) side.nonces.add(msg.nonce);
    // Each signal is kept for the other side, which gets the ones it missed when it joins.
    const queue = call.queues[other(side.key)];
    const entry = { id: `${now()}-${call.seq++}`, generation: call.generation, body: msg.body };
    queue.push(entry);
    if (queue.length > 200) queue.shift();
    const target = call.sides[other(side.key)];
    if (target) emitP2p(target, 'signal', { id: entry.id, generation: entry.generation, body: entry.body });
    return { ok: true, id: entry.id };
  },

  alive(call, socket, msg, side) {
    side.aliveAt = now();
    if (call.mode === 'sfu') return { ok: true, mode: 'sfu', sfu: { token: callToken(call, side.uid) } };
    return { ok: true, state: call.state };
  },

  pulse(call, socket, msg, side) {
    const pulse = { ...(msg.pulse || {}), at: now() };
    side.pulses.push(pulse);
    if (side.pulses.length > 2) side.pulses.shift();
    if (msg.quality) side.quality = msg.quality;
    const peer = call.sides[other(side.key)];
    const peerPulse = peer && peer.pulses[peer.pulses.length - 1];
    const reply = { ok: true, qms: data.qualityEveryMs || 0 };
    if (peerPulse) reply.peer = peerPulse;
    // Both sides' latest pulses, taken within 10 s, say the direct path failed: the room
    // takes over.
    const dead = (p) => p && now() - p.at < 10000 && p.ice === 'failed';
    if (call.mode === 'p2p' && dead(pulse) && dead(peerPulse)) reply.sfu = toRoom(call, side);
    return reply;
  },

  report(call, socket, msg, side) {
    side.reports = side.reports || [];
    side.reports.push({ at: now(), leg: msg.leg || 'p2p', report: msg.report });
    if (side.reports.length > 20) side.reports.shift();
    return { ok: true };
  },

  trace(call, socket, msg, side) {
    side.trace = (side.trace || []).concat(msg.lines || []).slice(-500);
    return { ok: true };
  },

  failed(call, socket, msg, side) {
    side.failed = msg.reason || 'failed';
    const sfu = toRoom(call, side);
    return { ok: true, mode: 'sfu', sfu };
  },

  ice_servers(call, socket, msg, side) {
    return { ok: true, ...iceReply(), sfu: { token: callToken(call, side.uid) } };
  },

  leave(call, socket, msg, side) {
    endCall(call, msg.reason || 'hangup', side);
    return { ok: true };
  },
};

function ringOp(call, socket, msg) {
  const err = callStateError(call);
  if (err) return err;
  if (!call.callees.includes(socket.data.uid)) return { ok: false, error: 'not_participant' };
  if (call.state !== 'ringing') return { ok: true, ringing: false, reason: 'answered_elsewhere' };
  call.ringing.set(msg.session, { uid: socket.data.uid, socket });
  socket.data.calls.add(call.id);
  return { ok: true, ringing: true };
}

function handleP2p(socket, msg) {
  if (!msg || typeof msg !== 'object') return { ok: false, error: 'bad_request' };
  const { body, ...told } = msg;
  console.log(`heard ${msg.op} ${JSON.stringify({ uid: socket.data.uid, ...told })}`);
  const call = callOf(msg.call_id);
  if (msg.op === 'join') return p2pOps.join(call, socket, msg);
  if (msg.op === 'ring') return ringOp(call, socket, msg);
  if (msg.op === 'unring') {
    if (call) call.ringing.delete(msg.session);
    return { ok: true };
  }
  const op = p2pOps[msg.op];
  if (!op) return { ok: false, error: 'unknown_op' };
  if (!call) return { ok: false, error: 'no_call' };
  const key = sideOf(call, socket.data.uid);
  const side = key && call.sides[key];
  if (!side || side.session !== msg.session) return { ok: false, error: 'not_joined' };
  if (call.state === 'ended') return msg.op === 'leave' ? { ok: true } : { ok: false, error: 'call_ended', state: 'ended', reason: call.reason };
  side.socket = socket;
  return op(call, socket, msg, side);
}

// Call events from one user, relayed to the users they are meant for.
function relayCallEvent(socket, ev) {
  if (!ev || typeof ev !== 'object') return;
  const uid = socket.data.uid;
  const call = callOf(ev.message_id);
  if (!call) return;
  const base = { message_id: Number(call.id), thread_id: call.threadId, user_id: uid };
  const toUser = (target, event, extra = {}) => {
    for (const s of socketsOf.get(target) || []) if (s !== socket) s.emit('callEvent', { ...base, ...extra, event });
  };
  switch (ev.event) {
    case 'outgoing_call': {
      if (uid !== call.caller || call.state !== 'ringing') return;
      const targets = (ev.user_ids || []).map(Number).filter((id) => call.callees.includes(id));
      const caller = users.get(uid) || {};
      for (const id of targets) {
        toUser(id, 'incoming_call', { type: call.type, name: caller.name || ev.name || '', avatar: caller.avatar || ev.avatar || '' });
      }
      return;
    }
    case 'call_accepted':
      if (!call.callees.includes(uid) || Number(ev.to) !== call.caller) return;
      toUser(call.caller, 'call_accepted');
      toUser(uid, 'self_accepted');
      return;
    case 'user_reject':
      if (!call.callees.includes(uid) || Number(ev.to) !== call.caller) return;
      toUser(call.caller, 'user_rejected');
      toUser(uid, 'self_rejected');
      endCall(call, 'rejected', null, false);
      return;
    case 'user_busy':
      if (!call.callees.includes(uid) || Number(ev.to) !== call.caller) return;
      toUser(call.caller, 'user_busy');
      endCall(call, 'busy', null, false);
      return;
    case 'call_cancelled':
      if (uid !== call.caller) return;
      for (const id of call.callees) toUser(id, 'call_aborted');
      endCall(call, 'cancelled', call.sides.caller, false);
      return;
    default:
  }
}

// ---------------------------------------------------------------- video rooms

const rooms = new Map(); // room name -> room
const recordings = new Map(); // recording id -> recording
let nextRecordingId = 1;

function roomFor(name) {
  let room = rooms.get(name);
  if (!room) {
    room = {
      name,
      sid: `RM_${randomId(6)}`,
      locked: false,
      muted: false,
      mode: 'participatory',
      spotlight: [],
      encryptionKey: randomId(32),
      people: new Map(), // identity -> { meta, canPublish }
      removed: new Set(),
      live: new Map(), // participant sid -> participant
      recording: null,
      trace: [],
    };
    rooms.set(name, room);
  }
  return room;
}

const groupRoomName = (threadId, type) => `thread-${threadId}-${type}`;
const roomMeta = (room) => JSON.stringify({ spotlight: room.spotlight, locked: room.locked, muted: room.muted, mode: room.mode });
const roomJson = (room) => ({ name: room.name, sid: room.sid, metadata: roomMeta(room) });
const trackJson = (t) => ({ sid: t.sid, name: t.name, source: t.source, kind: t.kind, muted: t.muted });

function participantJson(p) {
  return {
    sid: p.sid,
    identity: p.identity,
    name: p.name,
    metadata: JSON.stringify(p.person.meta),
    permissions: { canPublish: p.person.canPublish },
    tracks: [...p.tracks.values()].map(trackJson),
  };
}

// ---- frames: protobuf-style length-delimited fields

function varint(n) {
  const out = [];
  while (n > 127) {
    out.push((n % 128) | 128);
    n = Math.floor(n / 128);
  }
  out.push(n);
  return Buffer.from(out);
}

function frame(fields) {
  const parts = [];
  for (const [field, value] of fields) {
    const buf = Buffer.isBuffer(value) ? value : Buffer.from(typeof value === 'string' ? value : JSON.stringify(value));
    parts.push(varint(field * 8 + 2), varint(buf.length), buf);
  }
  return Buffer.concat(parts);
}

function parseFrame(buf) {
  const fields = new Map();
  let i = 0;
  const read = () => {
    let n = 0;
    let mul = 1;
    for (;;) {
      if (i >= buf.length) throw new Error('truncated');
      const b = buf[i++];
      n += (b & 127) * mul;
      if (b < 128) return n;
      mul *= 128;
    }
  };
  while (i < buf.length) {
    const tag = read();
    const wire = tag % 8;
    const field = Math.floor(tag / 8);
    if (wire === 2) {
      const len = read();
      fields.set(field, buf.subarray(i, i + len));
      i += len;
    } else if (wire === 0) read();
    else if (wire === 1) i += 8;
    else if (wire === 5) i += 4;
    else break;
  }
  return fields;
}

function sendEvent(p, event, side) {
  if (p.ws.readyState !== 1) return;
  const fields = event ? [[1, event]] : [];
  p.ws.send(frame(fields.concat(side || [])));
}

function toRoomAll(room, event, except) {
  for (const p of room.live.values()) if (p !== except) sendEvent(p, event);
}

function regions() {
  return settings.regions || [{ region: 'local', url: `ws://127.0.0.1:${server.address().port}`, distance: 0 }];
}

function signalFields() {
  return [[100, { regions: regions() }], [101, { every: settings.reportEvery || 0 }]];
}

function personFor(room, identity, claims) {
  let person = room.people.get(identity);
  if (!person) {
    let meta = {};
    try {
      meta = claims.metadata ? JSON.parse(claims.metadata) : {};
    } catch (_) { /* metadata that is not JSON is none */ }
    person = { meta, canPublish: claims.video.canPublish !== false };
    room.people.set(identity, person);
  }
  return person;
}

function joinRtc(ws, room, claims, query) {
  const identity = claims.sub;
  for (const old of room.live.values()) {
    if (old.identity === identity) leaveRtc(room, old, 0, true);
  }
  const p = {
    sid: `PA_${randomId(6)}`,
    identity,
    name: claims.name || identity,
    person: personFor(room, identity, claims),
    tracks: new Map(),
    ws,
    query: Object.fromEntries(query),
    reports: {},
  };
  const others = [...room.live.values()];
  room.live.set(p.sid, p);
  sendEvent(p, { type: 'join', room: roomJson(room), participant: participantJson(p), others: others.map(participantJson) },
    [[1001, settings.codecPolicy || {}], [1002, settings.mesh || {}]]);
  sendEvent(p, null, signalFields());
  toRoomAll(room, { type: 'participant_joined', participant: participantJson(p) }, p);

  ws.on('message', (raw) => {
    let fields;
    try {
      fields = parseFrame(Buffer.from(raw));
    } catch (_) {
      return;
    }
    if (fields.has(1001)) p.reports.encoders = fields.get(1001);
    if (fields.has(1002)) p.reports.receivers = fields.get(1002);
    if (fields.has(1003)) p.reports.health = fields.get(1003);
    const kinds = [[1001, 'encoders'], [1002, 'receivers'], [1003, 'health']].filter(([f]) => fields.has(f)).map(([, k]) => k);
    if (kinds.length) console.log(`heard meshReport ${JSON.stringify({ identity: p.identity, kinds })}`);
    if (!fields.has(1)) return;
    let ev;
    try {
      ev = JSON.parse(fields.get(1).toString('utf8'));
    } catch (_) {
      return;
    }
    onRtcEvent(room, p, ev);
  });
  ws.on('close', () => {
    if (room.live.get(p.sid) === p) leaveRtc(room, p, 0, false);
  });
}

function onRtcEvent(room, p, ev) {
  switch (ev.type) {
    case 'publish': {
      const track = { sid: `TR_${randomId(6)}`, name: ev.name || '', source: ev.source, kind: ev.kind, muted: !!ev.muted };
      p.tracks.set(track.sid, track);
      sendEvent(p, { type: 'published', cid: ev.cid, track: trackJson(track) });
      toRoomAll(room, { type: 'track_published', participant: p.sid, track: trackJson(track) }, p);
      break;
    }
    case 'unpublish':
      if (p.tracks.delete(ev.sid)) toRoomAll(room, { type: 'track_unpublished', participant: p.sid, track: ev.sid }, p);
      break;
    case 'mute': {
      const track = p.tracks.get(ev.sid);
      if (!track) break;
      track.muted = !!ev.muted;
      toRoomAll(room, { type: 'track_muted', participant: p.sid, track: ev.sid, muted: track.muted }, p);
      break;
    }
    case 'update': {
      if (typeof ev.name === 'string') p.name = ev.name;
      if (typeof ev.metadata === 'string') {
        try {
          const meta = ev.metadata ? JSON.parse(ev.metadata) : {};
          // What the moderators decide stays the server's.
          const kept = {};
          for (const k of ['canAdmin', 'mode', 'micMuted', 'isPinned', 'ask']) if (k in p.person.meta) kept[k] = p.person.meta[k];
          p.person.meta = { ...meta, ...kept };
        } catch (_) { /* metadata that is not JSON is ignored */ }
      }
      toRoomAll(room, { type: 'participant_updated', participant: participantJson(p) });
      break;
    }
    case 'data': {
      const to = Array.isArray(ev.identities) ? ev.identities : [];
      for (const q of room.live.values()) {
        if (q === p || (to.length && !to.includes(q.identity))) continue;
        sendEvent(q, { type: 'data', from: p.sid, topic: ev.topic, data: ev.data });
      }
      break;
    }
    case 'leave':
      leaveRtc(room, p, 0, false);
      break;
    default:
  }
}

// Takes a participant out of the room; `tell` sends it `leave` first.
function leaveRtc(room, p, reason, tell) {
  room.live.delete(p.sid);
  if (tell) sendEvent(p, { type: 'leave', reason });
  if (p.ws.readyState === 1) p.ws.close();
  toRoomAll(room, { type: 'participant_left', sid: p.sid, reason });
}

function endRoom(room) {
  for (const p of [...room.live.values()]) {
    room.live.delete(p.sid);
    sendEvent(p, { type: 'leave', reason: 2 });
    if (p.ws.readyState === 1) p.ws.close();
  }
  if (room.recording) room.recording.state = 'stopped';
  rooms.delete(room.name);
}

function personUpdated(room, identity) {
  for (const p of room.live.values()) {
    if (p.identity === identity) toRoomAll(room, { type: 'participant_updated', participant: participantJson(p) });
  }
}

function reloadSettings() {
  let next;
  try {
    next = JSON.parse(fs.readFileSync(settingsFile, 'utf8'));
  } catch (_) {
    return; // a file caught half-written is read again on its next change
  }
  const was = settings;
  settings = next;
  const side = [];
  if (JSON.stringify(was.regions) !== JSON.stringify(next.regions)) side.push([100, { regions: regions() }]);
  if (was.reportEvery !== next.reportEvery) side.push([101, { every: next.reportEvery || 0 }]);
  if (JSON.stringify(was.mesh) !== JSON.stringify(next.mesh)) side.push([102, next.mesh || {}]);
  if (!side.length) return;
  for (const room of rooms.values()) for (const p of room.live.values()) sendEvent(p, null, side);
}
fs.watchFile(settingsFile, { interval: 200 }, reloadSettings);

// ---------------------------------------------------------------- REST routes

function recordingView(rec) {
  return { id: rec.id, state: rec.state, startedAt: rec.startedAt, createdAt: rec.createdAt };
}

function groupStart(uid, body) {
  const t = thread(body.thread_id);
  member(t, uid);
  const type = body.type === 'audio' ? 'audio' : 'video';
  const room = roomFor(groupRoomName(t.id, type));
  const identity = identityOf(uid);
  const admin = isAdmin(t, uid);
  if (room.removed.has(identity)) throw new HttpError(403, 'removed', 'You were removed from this call');
  if (room.locked && !admin && !room.people.has(identity)) throw new HttpError(403, 'room_locked', 'This call is locked');
  let person = room.people.get(identity);
  if (!person) {
    const viewer = room.mode === 'broadcast' && !admin;
    person = {
      meta: {
        name: seal(`thread:${t.id}`, nameOf(uid)), avatar: seal(`thread:${t.id}`, (users.get(uid) || {}).avatar || ''), canAdmin: admin,
        mode: room.mode === 'broadcast' ? (viewer ? 'viewer' : 'speaker') : 'participant',
        micMuted: room.muted && !admin, handRaised: false, isPinned: false,
      },
      canPublish: !viewer,
    };
    room.people.set(identity, person);
  }
  const rec = room.recording;
  return {
    token: mintToken(uid, room.name, person.canPublish, person.meta),
    encryption_key: room.encryptionKey,
    ...(data.videoServer ? { server: data.videoServer } : {}),
    callMode: room.mode,
    roomLocked: room.locked,
    roomMuted: room.muted,
    recording: {
      can: admin,
      tell: args.tell || (data.recording || {}).tell || 'notice',
      settings: (data.recording || {}).settings || {},
      running: rec && rec.state === 'recording'
        ? { id: rec.id, state: rec.state, since: rec.startedAt, by: rec.by, by_name: nameOf(rec.by) } : null,
    },
  };
}

function groupAdmin(uid, body) {
  const t = thread(body.thread_id);
  member(t, uid);
  if (!isAdmin(t, uid)) throw new HttpError(403, 'not_allowed', 'Only a moderator can do this');
  const room = rooms.get(groupRoomName(t.id, body.type === 'audio' ? 'audio' : 'video'));
  if (!room) throw new HttpError(404, 'no_call', 'There is no call in this conversation');
  const act = String(body.act || '');
  const listed = Array.isArray(body.identities) ? body.identities.map(String) : [];
  const one = body.identity ? String(body.identity) : '';
  const needsOne = !['mute_all', 'unmute_all', 'lock_room', 'unlock_room', 'set_broadcast_mode', 'set_participatory_mode',
    'lower_all_hands', 'end_call', 'spotlight_participant', 'unspotlight_participant'].includes(act);
  if (needsOne && !one) throw new HttpError(400, 'no_identity', 'No participant was named');
  const person = one && room.people.get(one);
  if (needsOne && !person) throw new HttpError(404, 'no_participant', 'This person is not in the call');
  const isModerator = (identity) => isAdmin(t, uidOf(identity));
  const everyone = (fn) => {
    for (const [identity, p] of room.people) {
      if (listed.length && !listed.includes(identity)) continue;
      if (fn(identity, p) !== false) personUpdated(room, identity);
    }
  };
  const set = (changes) => {
    Object.assign(person.meta, changes.meta || {});
    if ('canPublish' in changes) person.canPublish = changes.canPublish;
    personUpdated(room, one);
  };
  const roomChanged = () => toRoomAll(room, { type: 'room_updated', room: roomJson(room) });
  switch (act) {
    case 'mute_all':
    case 'unmute_all':
      room.muted = act === 'mute_all';
      everyone((identity, p) => {
        if (isModerator(identity)) return false;
        p.meta.micMuted = room.muted;
        return true;
      });
      roomChanged();
      break;
    case 'lock_room':
    case 'unlock_room':
      room.locked = act === 'lock_room';
      roomChanged();
      break;
    case 'set_broadcast_mode':
    case 'set_participatory_mode':
      room.mode = act === 'set_broadcast_mode' ? 'broadcast' : 'participatory';
      everyone((identity, p) => {
        const moderator = isModerator(identity);
        p.meta.mode = room.mode === 'broadcast' ? (moderator ? 'speaker' : 'viewer') : 'participant';
        p.canPublish = room.mode !== 'broadcast' || moderator;
        return true;
      });
      roomChanged();
      break;
    case 'lower_all_hands':
      everyone((identity, p) => {
        if (!p.meta.handRaised) return false;
        p.meta.handRaised = false;
        return true;
      });
      break;
    case 'lower_hand': set({ meta: { handRaised: false } }); break;
    case 'end_call': endRoom(room); break;
    case 'ask_camera':
    case 'ask_microphone':
    case 'ask_camera_microphone': {
      const wanted = act.slice(4).split('_');
      set({ meta: { ask: { id: randomId(6), by: identityOf(uid), device: wanted[0], devices: wanted } } });
      break;
    }
    case 'spotlight_participant':
    case 'unspotlight_participant': {
      const on = act === 'spotlight_participant';
      const named = one ? [one] : (on ? [...room.people.keys()] : room.spotlight.slice());
      room.spotlight = on ? [...new Set(room.spotlight.concat(named))] : room.spotlight.filter((id) => !named.includes(id));
      roomChanged();
      break;
    }
    case 'pin_participant': set({ meta: { isPinned: true } }); break;
    case 'unpin_participant': set({ meta: { isPinned: false } }); break;
    case 'mute_mic': set({ meta: { micMuted: true } }); break;
    case 'unmute_mic': set({ meta: { micMuted: false } }); break;
    case 'promote_participant': set({ meta: { mode: 'speaker', handRaised: false }, canPublish: true }); break;
    case 'demote_participant': set({ meta: { mode: 'viewer' }, canPublish: false }); break;
    case 'mute_participant': set({ canPublish: false }); break;
    case 'unmute_participant': set({ meta: { micMuted: false }, canPublish: true }); break;
    case 'remove_participant':
      room.removed.add(one);
      room.people.delete(one);
      for (const p of [...room.live.values()]) if (p.identity === one) leaveRtc(room, p, 1, true);
      break;
    default:
      throw new HttpError(400, 'bad_act', `Unknown action ${act}`);
  }
  return { ok: true, result: 'ok' };
}

const LABEL = /^[a-z][a-z0-9]{0,15}:[A-Za-z0-9_\-=@,.;:]{1,240}$/;
const relayKeys = new Map(); // label -> 64 hex

// Keys by label; "thread:<id>" only for its members. No labels: the user's own, "user:<id>"
// and "thread:<id>" of each of the user's threads.
function relayKeysFor(uid, labels) {
  const wanted = labels.length ? labels.map(String)
    : [`user:${uid}`].concat([...threads.values()].filter((t) => t.members.includes(uid)).map((t) => `thread:${t.id}`));
  const keys = [];
  for (const label of wanted) {
    if (!LABEL.test(label)) continue;
    const m = /^thread:(\d+)$/.exec(label);
    if (m && !(threads.get(Number(m[1])) || { members: [] }).members.includes(uid)) continue;
    if (!relayKeys.has(label)) relayKeys.set(label, randomId(32));
    keys.push(`${label}:${relayKeys.get(label)}`);
  }
  return { keys };
}

const routes = {
  callCreate(uid, body) {
    const t = thread(body.thread_id);
    member(t, uid);
    const callees = t.members.filter((id) => id !== uid);
    if (!callees.length) throw new HttpError(400, 'no_callee', 'There is nobody to call here');
    const id = String(nextMessageId++);
    const mode = t.members.length > 2 || (body.transport && body.transport !== 'p2p') ? 'sfu' : 'p2p';
    const call = {
      id, threadId: t.id, type: body.type === 'audio' ? 'audio' : 'video', caller: uid, callees, mode,
      signalKey: randomId(32), encryptionKey: mode === 'sfu' ? randomId(32) : '', room: `call-${id}`,
      state: 'ringing', createdAt: now(), generation: 0, seq: 0, sides: {}, queues: { caller: [], callee: [] }, ringing: new Map(), usage: {},
    };
    calls.set(id, call);
    const reply = { message_id: Number(id), mode, signal_key: call.signalKey, user_ids: callees };
    if (mode === 'sfu') Object.assign(reply, { token: callToken(call, uid), encryption_key: call.encryptionKey });
    if (data.videoServer) reply.server = data.videoServer;
    return reply;
  },

  joinCall(uid, body) {
    const call = callOf(body.message_id);
    if (!call || call.threadId !== Number(body.thread_id)) throw new HttpError(404, 'no_call', 'This call is no longer available');
    if (!sideOf(call, uid)) throw new HttpError(403, 'not_participant', 'You are not in this call');
    if (call.state === 'ended') throw new HttpError(410, 'call_ended', 'The call has ended');
    const reply = { mode: call.mode, signal_key: call.signalKey };
    if (call.mode === 'sfu') Object.assign(reply, { token: callToken(call, uid), encryption_key: call.encryptionKey });
    if (data.videoServer) reply.server = data.videoServer;
    return reply;
  },

  groupCallStart: groupStart,
  groupCallAdmin: groupAdmin,

  callStarted(uid, body) {
    const call = callOf(body.message_id);
    if (!call || !sideOf(call, uid)) throw new HttpError(404, 'no_call', 'This call is no longer available');
    if (!call.startedAt) call.startedAt = now();
    return { ok: true };
  },

  callMissed(uid, body) {
    const call = callOf(body.message_id);
    if (!call || !sideOf(call, uid)) throw new HttpError(404, 'no_call', 'This call is no longer available');
    call.missed = { reason: String(body.reason || ''), duration: Number(body.duration) || 0 };
    if (call.state === 'ringing') endCall(call, call.missed.reason || 'missed', call.sides.caller);
    return { ok: true };
  },

  callUsage(uid, body) {
    const call = callOf(body.message_id);
    if (!call || !sideOf(call, uid)) throw new HttpError(404, 'no_call', 'This call is no longer available');
    const duration = Number(body.duration) || 0;
    call.usage[uid] = { duration, stats: body.stats || {}, final: !!body.final };
    const t = threads.get(call.threadId) || {};
    const limit = Number(t.maxSeconds || (data.callLimits || {}).maxSeconds || 0);
    if (limit > 0 && duration >= limit) {
      return { action: 'end_call', reason: `This call reached its limit of ${Math.round(limit / 60)} minutes.` };
    }
    return { action: 'continue' };
  },

  relayKeys(uid, body) {
    return relayKeysFor(uid, Array.isArray(body.labels) ? body.labels : []);
  },

  recordingStart(uid, body) {
    const m = /^thread:(\d+):(video|audio)$/.exec(String(body.target || ''));
    if (!m) throw new HttpError(400, 'bad_target', 'Unknown recording target');
    const t = thread(m[1]);
    member(t, uid);
    if (!isAdmin(t, uid)) throw new HttpError(403, 'not_allowed', 'Only a moderator can record this call');
    const room = rooms.get(groupRoomName(t.id, m[2]));
    if (!room) throw new HttpError(404, 'no_call', 'There is no call in this conversation');
    if (room.recording && room.recording.state === 'recording') {
      throw new HttpError(409, 'recording_running', 'This call is already being recorded');
    }
    const at = nowS();
    const rec = { id: nextRecordingId++, room: room.name, thread: t, state: 'recording', startedAt: at, createdAt: at, by: uid, plugin: body.plugin };
    recordings.set(rec.id, rec);
    room.recording = rec;
    return recordingView(rec);
  },

  recordingStop(uid, body, id) {
    const rec = recordings.get(Number(id));
    if (!rec) throw new HttpError(404, 'no_recording', 'This recording does not exist');
    member(rec.thread, uid);
    if (!isAdmin(rec.thread, uid)) throw new HttpError(403, 'not_allowed', 'Only a moderator can stop the recording');
    rec.state = 'stopped';
    rec.stoppedAt = nowS();
    return recordingView(rec);
  },
};

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8');
      try {
        resolve(text ? JSON.parse(text) : {});
      } catch (_) {
        resolve(null);
      }
    });
  });
}

function siteMatches(body) {
  return body && body.site_id === site.id && body.secret_key === site.secretKey && users.has(Number(body.user_id));
}

async function onRequest(req, res) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const p = url.pathname;
  try {
    if (p.endsWith('/mesh/ping')) return send(res, 204, undefined, { 'Cache-Control': 'no-store' });
    if (p.endsWith('/p2p/call/ring') || p.endsWith('/p2p/call/leave')) {
      const body = await readBody(req);
      if (!siteMatches(body)) throw new HttpError(403, 'forbidden', 'Unknown site or secret key');
      const call = callOf(body.call_id);
      const uid = Number(body.user_id);
      if (p.endsWith('/ring')) {
        if (!call || !sideOf(call, uid)) return send(res, 200, { ringing: false, reason: 'no_call' });
        if (call.state === 'ended') return send(res, 200, { ringing: false, reason: call.reason });
        return send(res, 200, call.state === 'ringing' ? { ringing: true, reason: '' } : { ringing: false, reason: 'answered_elsewhere' });
      }
      const key = call && sideOf(call, uid);
      const side = key && call.sides[key];
      if (side && side.session === body.session) endCall(call, 'page_closed', side);
      return send(res, 204);
    }
    let route = null;
    let id = null;
    let m;
    if ((m = /\/dranomex\/v1\/recordings\/(\d+)\/stop$/.exec(p))) [route, id] = ['recordingStop', m[1]];
    else if (/\/dranomex\/v1\/recordings$/.test(p)) route = 'recordingStart';
    else if (/\/app\/callerInfo$/.test(p)) route = 'callerInfo';
    else if ((m = /\/(callCreate|joinCall|groupCallStart|groupCallAdmin|callStarted|callMissed|callUsage|relayKeys)$/.exec(p))) route = m[1];
    if (!route) throw new HttpError(404, 'rest_no_route', 'No route was found matching the URL and request method');
    const uid = authUser(req);
    if (!uid) throw new HttpError(401, 'unauthorized', 'The request could not be authorized');
    if (route === 'callerInfo') {
      const user = users.get(Number(url.searchParams.get('user_id')));
      if (!user) throw new HttpError(404, 'no_user', 'This user does not exist');
      return send(res, 200, { id: user.id, name: user.name, avatar: user.avatar || '' });
    }
    if (req.method !== 'POST') throw new HttpError(405, 'rest_no_route', 'No route was found matching the URL and request method');
    const body = await readBody(req);
    if (!body || typeof body !== 'object') throw new HttpError(400, 'bad_json', 'The request body is not JSON');
    return send(res, 200, routes[route](uid, body, id));
  } catch (e) {
    if (e instanceof HttpError) return send(res, e.status, { code: e.code, message: e.message });
    console.error(e);
    return send(res, 500, { code: 'internal', message: 'Internal error' });
  }
}

// ---------------------------------------------------------------- wiring

const server = http.createServer(onRequest);

const io = new Server(server, { path: '/websocket', destroyUpgrade: false });
io.use((socket, next) => {
  const a = socket.handshake.auth || {};
  const uid = Number(a.uid);
  if (a.sid !== site.id || a.sk !== site.secretKey || !users.has(uid)) return next(new Error('unauthorized'));
  socket.data.uid = uid;
  socket.data.calls = new Set();
  next();
});
io.on('connection', (socket) => {
  const uid = socket.data.uid;
  if (!socketsOf.has(uid)) socketsOf.set(uid, new Set());
  socketsOf.get(uid).add(socket);
  const ack = (fn, reply) => { if (typeof fn === 'function') fn(reply); };
  socket.on('callEvent', (ev) => relayCallEvent(socket, ev));
  socket.on('p2pCall', (msg, fn) => ack(fn, handleP2p(socket, msg)));
  socket.on('roomIce', (msg, fn) => {
    const claims = readToken(msg && msg.token);
    ack(fn, claims ? { ok: true, ice_servers: data.iceServers || [] } : { ok: false, error: 'bad_token' });
  });
  socket.on('callTrace', (msg, fn) => {
    const room = rooms.get(msg && msg.room);
    if (!room) return ack(fn, { ok: false, error: 'no_room' });
    room.trace = room.trace.concat((msg.lines || []).map((l) => `${uid} ${l}`)).slice(-1000);
    ack(fn, { ok: true });
  });
  socket.on('disconnect', () => {
    socketsOf.get(uid).delete(socket);
    for (const id of socket.data.calls) {
      const call = callOf(id);
      if (!call || call.state === 'ended') continue;
      for (const [session, ring] of call.ringing) if (ring.socket === socket) call.ringing.delete(session);
      for (const key of ['caller', 'callee']) {
        const side = call.sides[key];
        if (side && side.socket === socket) emitP2p(call.sides[other(key)], 'peer_lost');
      }
    }
  });
});

const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (url.pathname.startsWith('/websocket')) return; // socket.io's
  const refuse = (status, text, headers = {}) => {
    const lines = Object.entries(headers).map(([k, v]) => `${k}: ${v}\r\n`).join('');
    socket.end(`HTTP/1.1 ${status} ${text}\r\n${lines}Connection: close\r\nContent-Length: 0\r\n\r\n`);
  };
  if (!url.pathname.endsWith('/rtc')) return refuse(404, 'Not Found');
  const claims = readToken(url.searchParams.get('access_token'));
  if (!claims || claims.video.roomJoin === false) return refuse(401, 'Unauthorized');
  const room = roomFor(claims.video.room);
  const capacity = Number(settings.capacity || 0);
  const already = [...room.live.values()].some((p) => p.identity === claims.sub);
  if (capacity > 0 && !already && room.live.size >= capacity) {
    return refuse(503, 'Service Unavailable', {
      'Retry-After': settings.retryAfter || 5, 'X-Mesh-Refusal': 'full', 'X-Mesh-Node': settings.node || 'local',
    });
  }
  url.searchParams.delete('access_token');
  wss.handleUpgrade(req, socket, head, (ws) => joinRtc(ws, room, claims, url.searchParams));
});

server.listen(port, '127.0.0.1', () => {
  console.log(`listening ${server.address().port}`);
});
