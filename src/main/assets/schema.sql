-- База мессенджера. Каждая инструкция кончается «;» в конце строки: SqliteStorage режет по ним.
-- Числовые колонки объявлены INTEGER/REAL: запросы передают аргументы текстом, и сравнение
-- с такой колонкой идёт по числу.

CREATE TABLE IF NOT EXISTS settings (
    key TEXT PRIMARY KEY,
    value TEXT DEFAULT ''
);

CREATE TABLE IF NOT EXISTS friends (
    pubkey TEXT PRIMARY KEY,
    box_pub TEXT DEFAULT '',
    nickname TEXT DEFAULT '',
    display_name TEXT DEFAULT '',
    status TEXT DEFAULT '',
    safety_number TEXT DEFAULT '',
    verified_at REAL,
    online INTEGER DEFAULT 0,
    profile_version INTEGER DEFAULT 0,
    added_at REAL,
    last_seen REAL
);

CREATE TABLE IF NOT EXISTS messages (
    id TEXT PRIMARY KEY,
    peer TEXT,
    direction TEXT,
    kind TEXT DEFAULT 'text',
    body TEXT DEFAULT '',
    ts REAL,
    state TEXT,
    sig_ok INTEGER DEFAULT 1,
    reply_to TEXT,
    meta TEXT DEFAULT '{}'
);

CREATE INDEX IF NOT EXISTS messages_peer_ts ON messages (peer, ts);

CREATE TABLE IF NOT EXISTS outbox (
    id TEXT PRIMARY KEY,
    peer TEXT,
    kind TEXT,
    payload BLOB,
    attempts INTEGER DEFAULT 0,
    next_try_at REAL DEFAULT 0,
    created_at REAL,
    recipients TEXT DEFAULT ''
);

CREATE TABLE IF NOT EXISTS files (
    id TEXT PRIMARY KEY,
    message_id TEXT,
    peer TEXT,
    direction TEXT,
    name TEXT DEFAULT '',
    mime TEXT DEFAULT '',
    size INTEGER DEFAULT 0,
    sha256 TEXT DEFAULT '',
    path TEXT DEFAULT '',
    received INTEGER DEFAULT 0,
    state TEXT,
    created_at REAL,
    remote_id TEXT
);

CREATE INDEX IF NOT EXISTS files_message ON files (message_id);

CREATE TABLE IF NOT EXISTS clubs (
    id TEXT PRIMARY KEY,
    name TEXT,
    avatar TEXT DEFAULT '',
    owner TEXT,
    version INTEGER DEFAULT 0,
    fingerprint TEXT DEFAULT '',
    state TEXT,
    invited_by TEXT DEFAULT '',
    created_at REAL,
    updated_at REAL,
    channels TEXT DEFAULT '[]',
    secret TEXT DEFAULT '',
    rules TEXT DEFAULT '{}'
);

-- Порядок колонок — как во вставке без имён: club, pubkey, role, name, nickname, added_at.
CREATE TABLE IF NOT EXISTS club_members (
    club TEXT,
    pubkey TEXT,
    role TEXT,
    name TEXT DEFAULT '',
    nickname TEXT DEFAULT '',
    added_at REAL,
    PRIMARY KEY (club, pubkey)
);

CREATE TABLE IF NOT EXISTS club_names (
    pubkey TEXT PRIMARY KEY,
    name TEXT DEFAULT '',
    nickname TEXT DEFAULT ''
);

CREATE TABLE IF NOT EXISTS club_faces (
    pubkey TEXT PRIMARY KEY,
    thumb BLOB,
    ts REAL
);

CREATE TABLE IF NOT EXISTS club_away (
    club TEXT,
    pubkey TEXT,
    since REAL,
    PRIMARY KEY (club, pubkey)
);

-- Конверты клуба, ждущие ключа отправителя: id, club, sender, raw, got.
CREATE TABLE IF NOT EXISTS club_pending (
    id TEXT PRIMARY KEY,
    club TEXT,
    sender TEXT,
    raw TEXT,
    got REAL
);

-- Ключи отправителей: club, sender, kid, chain, i, got.
CREATE TABLE IF NOT EXISTS club_skeys (
    club TEXT,
    sender TEXT,
    kid TEXT,
    chain BLOB,
    i INTEGER,
    got REAL,
    PRIMARY KEY (club, sender, kid)
);

-- Свой ключ в клубе: club, kid, chain, i, given, created.
CREATE TABLE IF NOT EXISTS club_my_skeys (
    club TEXT PRIMARY KEY,
    kid TEXT,
    chain BLOB,
    i INTEGER,
    given TEXT DEFAULT '[]',
    created REAL
);

-- Ключи пропущенных писем: club, sender, kid, i, mk, got.
CREATE TABLE IF NOT EXISTS club_skipped (
    club TEXT,
    sender TEXT,
    kid TEXT,
    i INTEGER,
    mk BLOB,
    got REAL,
    PRIMARY KEY (club, sender, kid, i)
);

-- Части файлов (клуб, «Мои устройства», файлы через сервер) до сборки.
CREATE TABLE IF NOT EXISTS club_file_parts (
    mid TEXT,
    n INTEGER,
    data BLOB,
    got_at REAL,
    PRIMARY KEY (mid, n)
);
