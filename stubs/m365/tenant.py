# Stand-in for a Microsoft 365 tenant's data, used for local runs and tests; not a real service.
# Loads users, OneDrive files, mailboxes, contacts and tasks from stubs/tenant/ and keeps all changes in memory.
import base64
import copy
import email
import email.policy
import email.utils
import hashlib
import json
import os
import threading
import uuid
from datetime import datetime, timezone

LOCK = threading.RLock()


def now():
    return datetime.now(timezone.utc).replace(microsecond=0)


def iso(dt):
    return dt.astimezone(timezone.utc).strftime('%Y-%m-%dT%H:%M:%SZ')


def parse_iso(text):
    return datetime.strptime(text, '%Y-%m-%dT%H:%M:%SZ').replace(tzinfo=timezone.utc)


def digest(*parts):
    return hashlib.sha256('\x1f'.join(parts).encode('utf-8')).digest()


def b64id(prefix, *parts, length=40):
    return prefix + base64.urlsafe_b64encode(digest(*parts)).decode('ascii').rstrip('=')[:length]


def item_id(*parts):
    # OneDrive for Business item ids look like "01" + 32 upper-case base32 characters.
    return '01' + base64.b32encode(digest(*parts)).decode('ascii')[:32]


class DriveItem:
    def __init__(self, drive, item_id_, name, parent, is_folder, content=b'', when=None):
        self.drive, self.id, self.name, self.parent = drive, item_id_, name, parent
        self.is_folder = is_folder
        self.children = {}          # lower-case name -> DriveItem
        self.content = content
        self.created = self.modified = when or now()
        self.version = 1
        drive.items[self.id] = self
        if parent is not None:
            parent.children[name.lower()] = self

    def path(self):
        """Path below the root, without a leading slash ('' for the root)."""
        parts, item = [], self
        while item.parent is not None:
            parts.append(item.name)
            item = item.parent
        return '/'.join(reversed(parts))

    def size(self):
        if self.is_folder:
            return sum(c.size() for c in self.children.values())
        return len(self.content)


class Drive:
    def __init__(self, user, quota_total):
        self.user = user
        self.id = 'b!' + base64.urlsafe_b64encode(digest('drive', user.upn)).decode('ascii').rstrip('=')[:64]
        self.items = {}
        self.quota_total = quota_total
        self.seq = 0
        self.root = DriveItem(self, item_id('root', self.id), 'root', None, True, when=user.tenant.created)

    def child(self, parent, name):
        return parent.children.get(name.lower())

    def new_item(self, parent, name, is_folder, content=b''):
        self.seq += 1
        return DriveItem(self, item_id('new', self.id, parent.id, name, str(self.seq)), name, parent, is_folder, content)

    def delete(self, item):
        del item.parent.children[item.name.lower()]
        stack = [item]
        while stack:
            it = stack.pop()
            self.items.pop(it.id, None)
            stack.extend(it.children.values())


class Folder:
    def __init__(self, user, fid, name, parent, store, wellknown=None):
        self.user, self.id, self.name, self.parent, self.store = user, fid, name, parent, store
        self.wellknown = wellknown
        self.children = []
        self.messages = []
        self.version = 1
        if parent is not None:
            parent.children.append(self)
        user.tenant.folders[fid] = self

    def path(self):
        parts, f = [], self
        while f.parent is not None:
            parts.append(f.name)
            f = f.parent
        return '/'.join(reversed(parts))

    def descendants(self):
        for c in self.children:
            yield c
            yield from c.descendants()

    def child(self, name):
        for c in self.children:
            if c.name.lower() == name.lower():
                return c
        return None


class Message:
    def __init__(self, user, folder, key, raw, when):
        self.user, self.folder, self.key = user, folder, key
        self.rest_id = b64id('AAMkAGR', 'rest', key, length=60)
        self.ews_id = b64id('AAMkAGE', 'ews', key, length=60).replace('-', '+').replace('_', '/') + '='
        self.raw = raw                                   # original bytes until the message is changed
        self.msg = email.message_from_bytes(raw, policy=email.policy.default)
        self.created = self.modified = when
        self.is_read = True
        self.inference = 'focused'
        self.references = []                             # referenceAttachments added through Graph
        self.version = 1
        folder.messages.append(self)
        t = user.tenant
        t.messages_rest[self.rest_id] = self
        t.messages_ews[self.ews_id] = self

    def changed(self):
        self.raw = None
        self.modified = now()
        self.version += 1

    def mime(self):
        return self.raw if self.raw is not None else self.msg.as_bytes(policy=email.policy.SMTP)

    # --- fields read from the MIME message ---
    def subject(self):
        return str(self.msg.get('Subject', ''))

    def addresses(self, header):
        return [(n, a) for n, a in email.utils.getaddresses([str(v) for v in self.msg.get_all(header, [])]) if a]

    def sent(self):
        try:
            return email.utils.parsedate_to_datetime(str(self.msg['Date'])).astimezone(timezone.utc)
        except (TypeError, ValueError):
            return self.created

    def body_part(self):
        return self.msg.get_body(preferencelist=('html', 'plain'))

    def body(self):
        part = self.body_part()
        if part is None:
            return 'text', ''
        return ('html' if part.get_content_subtype() == 'html' else 'text'), part.get_content()

    def set_body(self, content_type, content):
        part = self.body_part() or self.msg
        part.set_content(content, subtype='html' if content_type == 'html' else 'plain')
        self.changed()

    def attachments(self):
        """[(id, part)] for the MIME attachment parts; ids stay the same when another part is removed."""
        seen, out = {}, []
        for part in self.msg.iter_attachments():
            name = part.get_filename() or 'attachment'
            seen[name] = seen.get(name, 0) + 1
            out.append((b64id('AAMkAGA', 'att', self.key, name, str(seen[name]), length=60), part))
        return out

    def remove_part(self, target):
        for part in self.msg.walk():
            if part.is_multipart() and target in part.get_payload():
                part.get_payload().remove(target)
                self.changed()
                return True
        return False


class User:
    def __init__(self, tenant, data):
        self.tenant = tenant
        self.display_name = data['displayName']
        self.given_name = data.get('givenName')
        self.surname = data.get('surname')
        self.mail = data['mail']
        self.upn = data['userPrincipalName']
        # a user whose OneDrive the app may not read (Graph answers 403 accessDenied)
        self.access_denied = data.get('accessDenied', False)
        self.id = str(uuid.uuid5(uuid.NAMESPACE_URL, 'user:' + tenant.tenant_id + ':' + self.upn))
        self.drive = Drive(self, int(data.get('driveQuotaBytes', 1073741824)))
        self.root = Folder(self, b64id('AAMkAGF', 'folder', self.upn, 'msgfolderroot'),
                           'Top of Information Store', None, 'mailbox', 'msgfolderroot')
        self.archive_root = Folder(self, b64id('AAMkAGF', 'folder', self.upn, 'archivemsgfolderroot'),
                                   'Top of Information Store', None, 'archive', 'archivemsgfolderroot')
        self.contacts = {}     # id -> dict
        self.photos = {}       # contact id -> (content type, bytes)
        self.tasks = {}        # id -> dict
        self.seq = 0

    def next_seq(self):
        self.seq += 1
        return str(self.seq)

    def matches(self, address):
        a = (address or '').lower()
        return a in (self.mail.lower(), self.upn.lower())

    def folder_by_wellknown(self, name):
        name = name.lower()
        for root in (self.root, self.archive_root):
            if root.wellknown == name:
                return root
            for f in root.descendants():
                if f.wellknown == name:
                    return f
        return None


WELLKNOWN = {'inbox': 'inbox', 'sent items': 'sentitems', 'deleted items': 'deleteditems',
             'drafts': 'drafts', 'junk email': 'junkemail', 'outbox': 'outbox'}


class Tenant:
    def __init__(self, folder):
        with open(os.path.join(folder, 'tenant.json'), encoding='utf-8') as f:
            data = json.load(f)
        self.tenant_id = data['tenantId']
        self.domain = data['domain']
        self.client_id = data['app']['clientId']
        self.client_secret = data['app']['clientSecret']
        self.created = parse_iso(data['created'])
        self.folders = {}
        self.messages_rest = {}
        self.messages_ews = {}
        self.users = [User(self, u) for u in data['users']]
        for user in self.users:
            self.load_user(user, os.path.join(folder, 'users', user.mail))

    def load_user(self, user, base):
        when = self.created
        # OneDrive: every file and folder below onedrive/ (dot files are placeholders and skipped)
        top = os.path.join(base, 'onedrive')
        for dirpath, dirnames, filenames in os.walk(top):
            dirnames.sort()
            rel = os.path.relpath(dirpath, top)
            parent = user.drive.root
            if rel != '.':
                for part in rel.split(os.sep):
                    parent = parent.children[part.lower()]
            for d in dirnames:
                DriveItem(user.drive, item_id('file', user.upn, os.path.join(rel, d)), d, parent, True, when=when)
            for fn in sorted(filenames):
                if fn.startswith('.'):
                    continue
                with open(os.path.join(dirpath, fn), 'rb') as f:
                    DriveItem(user.drive, item_id('file', user.upn, os.path.join(rel, fn)), fn, parent, False, f.read(), when)
        # Mailbox and In-Place Archive: folders are directories, messages are .eml files
        for sub, root in (('mailbox', user.root), ('archive', user.archive_root)):
            top = os.path.join(base, sub)
            for dirpath, dirnames, filenames in os.walk(top):
                dirnames.sort()
                rel = os.path.relpath(dirpath, top)
                folder = root
                if rel != '.':
                    for part in rel.split(os.sep):
                        folder = folder.child(part)
                for d in dirnames:
                    wk = WELLKNOWN.get(d.lower()) if folder is root and sub == 'mailbox' else None
                    Folder(user, b64id('AAMkAGF', 'folder', user.upn, sub, os.path.join(rel, d)), d, folder, sub, wk)
                for fn in sorted(filenames):
                    if fn.endswith('.eml'):
                        with open(os.path.join(dirpath, fn), 'rb') as f:
                            Message(user, folder, user.upn + '\x1f' + sub + '\x1f' + os.path.join(rel, fn), f.read(), when)
        # Contacts (JSON, with an optional <name>.png/.jpg photo) and tasks (JSON)
        for kind, store in (('contacts', user.contacts), ('tasks', user.tasks)):
            top = os.path.join(base, kind)
            if not os.path.isdir(top):
                continue
            for fn in sorted(os.listdir(top)):
                if not fn.endswith('.json'):
                    continue
                with open(os.path.join(top, fn), encoding='utf-8') as f:
                    obj = json.load(f)
                oid = b64id('AAMkAGC' if kind == 'contacts' else 'AAMkAGT', kind, user.upn, fn, length=60)
                store[oid] = self.stamp(obj, oid, when)
                stem = fn[:-5]
                for ext, ctype in (('.png', 'image/png'), ('.jpg', 'image/jpeg'), ('.jpeg', 'image/jpeg')):
                    if kind == 'contacts' and os.path.exists(os.path.join(top, stem + ext)):
                        with open(os.path.join(top, stem + ext), 'rb') as f:
                            user.photos[oid] = (ctype, f.read())

    @staticmethod
    def stamp(obj, oid, when):
        obj = copy.deepcopy(obj)
        obj['id'] = oid
        obj.setdefault('createdDateTime', iso(when))
        obj['lastModifiedDateTime'] = iso(when)
        obj['changeKey'] = base64.b64encode(digest('ck', oid, iso(when))[:12]).decode('ascii')
        return obj

    def user(self, key):
        """A user by id, userPrincipalName or mail (Graph accepts id or UPN in /users/{key})."""
        k = key.lower()
        for u in self.users:
            if k in (u.id, u.upn.lower(), u.mail.lower()):
                return u
        return None

    def manifest(self):
        """Every id, by path, so tests can seed their records with the ids the stand-in serves."""
        out = {'tenantId': self.tenant_id, 'clientId': self.client_id, 'users': {}}
        for u in self.users:
            out['users'][u.mail] = {
                'id': u.id, 'userPrincipalName': u.upn, 'driveId': u.drive.id,
                'driveItems': {('/' + it.path()): it.id for it in u.drive.items.values()},
                'mailFolders': {f.path(): f.id for f in u.root.descendants()},
                'archiveFolders': {f.path(): f.id for f in u.archive_root.descendants()},
                'messages': {prefix + m.key.split('\x1f')[-1]: {'restId': m.rest_id, 'ewsId': m.ews_id}
                             for root, prefix in ((u.root, ''), (u.archive_root, 'In-Place Archive/'))
                             for f in [root, *root.descendants()] for m in f.messages},
                'contacts': {c['displayName']: cid for cid, c in u.contacts.items()},
                'tasks': {t['subject']: tid for tid, t in u.tasks.items()},
            }
            out['users'][u.mail]['mailFolders'][''] = u.root.id
            out['users'][u.mail]['archiveFolders'][''] = u.archive_root.id
        return out
