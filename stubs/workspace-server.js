#!/usr/bin/env node
// Stand-in for the remote web workspace, which cannot be had here. It serves the few endpoints
// the app's native code calls, over HTTPS on port 443, for the names in the certificate that
// stubs/certificate.sh makes. Its state lives in memory, seeded from a JSON data file
// (stubs/workspace.json): sessions, chat threads, WhatsApp contacts, bell items and each user's
// priority figures. It prints one line for each request it handles and each change it makes.
//
//   node stubs/workspace-server.js DATA.json SERVER.p12 [PORT]
'use strict';
const fs = require('fs');
const https = require('https');

const [dataFile, pfxFile, port = '443'] = process.argv.slice(2);
const state = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
let nextId = 1000;

function say(line) {
    process.stdout.write(line + '\n');
}

function signedIn(req) {
    for (const part of (req.headers.cookie || '').split(';')) {
        const [name, value] = part.trim().split('=');
        if (name === 'session' && state.sessions[value]) return state.sessions[value];
    }
    return null;
}

function chat(user, body) {
    const thread = state.threads[body.thread_id];
    if (!thread) return [404, { error: 'No such conversation.' }];
    if (!thread.members.includes(user)) return [403, { error: 'You are not in this conversation.' }];
    if (body.action === 'send') {
        const text = String(body.body || '').trim();
        if (!text) return [422, { error: 'Write something first.' }];
        const id = String(nextId++);
        thread.messages.push({ id, from: user, body: text, parent_id: body.parent_id || null, read_by: [] });
        say(`change: chat ${body.thread_id} message ${id} from ${user}: ${text}`);
        return [200, { id }];
    }
    if (body.action === 'read') {
        const message = thread.messages.find((m) => m.id === String(body.message_id));
        if (!message) return [404, { error: 'No such message.' }];
        if (!message.read_by.includes(user)) message.read_by.push(user);
        say(`change: chat ${body.thread_id} message ${message.id} read by ${user}`);
        return [200, { ok: true }];
    }
    return [400, { error: 'Unknown action.' }];
}

function whatsapp(user, body) {
    const contact = state.contacts[body.contact_id];
    if (!contact) return [404, { error: 'No such contact.' }];
    // Outside WhatsApp's reply window a free-form text is not delivered.
    const status = contact.window_open ? 'sent' : 'failed';
    contact.messages.push({ from: user, kind: body.kind, body: body.body, status });
    say(`change: whatsapp ${body.contact_id} message from ${user} ${status}: ${body.body}`);
    return [200, { status }];
}

function bell(user, body) {
    const items = state.bell[user] || {};
    const ids = (body.ids || []).map(String).filter((id) => id in items);
    for (const id of ids) items[id].read = true;
    say(`change: bell ${user} read ${ids.join(',') || 'nothing'}`);
    return [200, { read: ids.length }];
}

function decline(kind) {
    return (user, body) => {
        if (body.action !== 'decline' || !/^\d{1,19}$/.test(String(body.call_id))) {
            return [400, { error: 'A decline needs a call id.' }];
        }
        const where = kind === 'voice' ? ` (${body.source}, ${body.surface})` : '';
        state.declined.push({ kind, call_id: String(body.call_id), user });
        say(`change: ${kind} call ${body.call_id} declined by ${user}${where}`);
        return [200, { ok: true }];
    };
}

const posts = {
    '/api/workspace/chat': chat,
    '/api/workspace/whatsapp/messages': whatsapp,
    '/api/notifications': bell,
    '/api/workspace/chat/calls': decline('chat'),
    '/api/workspace/voice/calls': decline('voice'),
};

function answer(req, body) {
    const user = signedIn(req);
    if (!user) return [401, { error: 'Signed out.' }];
    const path = req.url.split('?')[0];
    if (req.method === 'GET' && path === '/api/workspace/priority') {
        return [200, state.users[user].priority];
    }
    if (req.method === 'POST' && posts[path]) {
        let json;
        try {
            json = JSON.parse(body);
        } catch (e) {
            return [400, { error: 'Not JSON.' }];
        }
        return posts[path](user, json);
    }
    return [404, { error: 'Not found.' }];
}

const server = https.createServer({ pfx: fs.readFileSync(pfxFile), passphrase: 'changeit' }, (req, res) => {
    let body = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => (body += chunk));
    req.on('end', () => {
        const [status, json] = answer(req, body);
        say(`${req.method} ${req.headers.host}${req.url} ${status}`);
        res.writeHead(status, { 'Content-Type': 'application/json' });
        res.end(JSON.stringify(json));
    });
});
server.listen(Number(port), () => say(`listening on ${port}`));
