# Stand-in for the Exchange Web Services SOAP operations the program uses, used for local runs and tests; not Exchange.
# FindFolder, GetFolder, CreateFolder, GetItem and CreateItem over the in-memory mailboxes (tenant.py), Exchange2010_SP2 schema.
import base64
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape, quoteattr

from tenant import LOCK, Folder, Message, b64id, iso, now

S = 'http://schemas.xmlsoap.org/soap/envelope/'
T = 'http://schemas.microsoft.com/exchange/services/2006/types'
M = 'http://schemas.microsoft.com/exchange/services/2006/messages'


def q(ns, tag):
    return '{%s}%s' % (ns, tag)


class EwsError(Exception):
    def __init__(self, code, text):
        super().__init__(text)
        self.code, self.text = code, text


def envelope(body):
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<s:Envelope xmlns:s="%s"><s:Header>'
            '<h:ServerVersionInfo MajorVersion="14" MinorVersion="2" MajorBuildNumber="247" MinorBuildNumber="5" '
            'Version="Exchange2010_SP2" xmlns:h="%s" xmlns="%s" '
            'xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema"/>'
            '</s:Header><s:Body xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" '
            'xmlns:xsd="http://www.w3.org/2001/XMLSchema">%s</s:Body></s:Envelope>' % (S, T, T, body)).encode('utf-8')


def fault(code, text):
    return envelope('<s:Fault><faultcode xmlns:a="%s">a:%s</faultcode><faultstring xml:lang="en-US">%s</faultstring>'
                    '</s:Fault>' % (T, code, escape(text)))


def text(el, path, default=None):
    found = el.find(path)
    return found.text if found is not None and found.text is not None else default


def change_key(obj):
    return base64.b64encode(('%s:%d' % (obj.id if isinstance(obj, Folder) else obj.ews_id, obj.version)).encode()[-24:]).decode()


def mailbox_xml(name, address, tenant):
    kind = 'Mailbox' if tenant.user(address) else 'OneOff'
    return ('<t:Mailbox><t:Name>%s</t:Name><t:EmailAddress>%s</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType>'
            '<t:MailboxType>%s</t:MailboxType></t:Mailbox>' % (escape(name or address), escape(address), kind))


def wrapped(tag, pairs, tenant):
    """<t:Tag> around one t:Mailbox per (name, address), or '' when there is none."""
    return '<t:%s>%s</t:%s>' % (tag, ''.join(mailbox_xml(n, a, tenant) for n, a in pairs), tag) if pairs else ''


class Ews:
    def __init__(self, tenant):
        self.tenant = tenant

    def handle(self, body):
        """Returns (HTTP status, response bytes) for one SOAP request."""
        try:
            root = ET.fromstring(body)
        except ET.ParseError:
            return 500, fault('ErrorSchemaValidation', 'The request failed schema validation.')
        header, soap_body = root.find(q(S, 'Header')), root.find(q(S, 'Body'))
        op = soap_body[0] if soap_body is not None and len(soap_body) else None
        principal = None
        if header is not None:
            sid = header.find('.//' + q(T, 'ConnectingSID'))
            if sid is not None and len(sid):
                principal = (sid[0].text or '').strip()
        if principal is not None and self.tenant.user(principal) is None:
            return 500, fault('ErrorNonExistentMailbox', 'The SMTP address has no mailbox associated with it.')
        name = op.tag.split('}')[1] if op is not None else ''
        handler = {'FindFolder': self.find_folder, 'GetFolder': self.get_folder, 'CreateFolder': self.create_folder,
                   'GetItem': self.get_item, 'CreateItem': self.create_item}.get(name)
        if handler is None:
            return 500, fault('ErrorInvalidRequest', 'The request is invalid.')
        with LOCK:
            messages = ''.join(self.response_message(name, part) for part in handler(op, principal))
        return 200, envelope('<m:%sResponse xmlns:m="%s" xmlns:t="%s"><m:ResponseMessages>%s</m:ResponseMessages>'
                             '</m:%sResponse>' % (name, M, T, messages, name))

    @staticmethod
    def response_message(op, part):
        if isinstance(part, EwsError):
            return ('<m:{0}ResponseMessage ResponseClass="Error"><m:MessageText>{1}</m:MessageText><m:ResponseCode>{2}'
                    '</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:{0}ResponseMessage>'
                    .format(op, escape(part.text), part.code))
        return ('<m:{0}ResponseMessage ResponseClass="Success"><m:ResponseCode>NoError</m:ResponseCode>{1}'
                '</m:{0}ResponseMessage>'.format(op, part))

    # ---- ids
    def user_for(self, principal, mailbox_el):
        address = text(mailbox_el, q(T, 'EmailAddress')) if mailbox_el is not None else principal
        if not address:
            raise EwsError('ErrorMissingEmailAddress', 'When making a request as an account that does not have a '
                                                       'mailbox, you must specify the mailbox primary SMTP address.')
        user = self.tenant.user(address)
        if user is None:
            raise EwsError('ErrorNonExistentMailbox', 'The SMTP address has no mailbox associated with it.')
        return user

    def folder(self, el, principal):
        """A folder from a t:FolderId or t:DistinguishedFolderId element."""
        if el.tag == q(T, 'DistinguishedFolderId'):
            user = self.user_for(principal, el.find(q(T, 'Mailbox')))
            folder = user.folder_by_wellknown(el.get('Id', ''))
        else:
            folder = self.tenant.folders.get(el.get('Id', ''))
            if folder is not None and principal is not None and not folder.user.matches(principal):
                raise EwsError('ErrorAccessDenied', 'Access is denied. Check credentials and try again.')
        if folder is None:
            raise EwsError('ErrorFolderNotFound', 'The specified folder could not be found in the store.')
        return folder

    # ---- shapes
    @staticmethod
    def requested(shape_el):
        base = text(shape_el, q(T, 'BaseShape'), 'Default') if shape_el is not None else 'Default'
        extra = {f.get('FieldURI') for f in shape_el.iter(q(T, 'FieldURI'))} if shape_el is not None else set()
        return base, extra

    def folder_xml(self, f, shape):
        base, extra = shape
        fields = [('folder:FolderId', '<t:FolderId Id=%s ChangeKey=%s/>' % (quoteattr(f.id), quoteattr(change_key(f))))]
        if f.parent is not None:
            fields.append(('folder:ParentFolderId', '<t:ParentFolderId Id=%s ChangeKey=%s/>'
                           % (quoteattr(f.parent.id), quoteattr(change_key(f.parent)))))
        fields += [('folder:FolderClass', '<t:FolderClass>IPF.Note</t:FolderClass>'),
                   ('folder:DisplayName', '<t:DisplayName>%s</t:DisplayName>' % escape(f.name)),
                   ('folder:TotalCount', '<t:TotalCount>%d</t:TotalCount>' % len(f.messages)),
                   ('folder:ChildFolderCount', '<t:ChildFolderCount>%d</t:ChildFolderCount>' % len(f.children)),
                   ('folder:UnreadCount', '<t:UnreadCount>%d</t:UnreadCount>' % sum(1 for m in f.messages if not m.is_read))]
        default = {'folder:FolderId', 'folder:DisplayName', 'folder:TotalCount', 'folder:ChildFolderCount', 'folder:UnreadCount'}
        keep = lambda uri: (uri == 'folder:FolderId' or uri in extra or base == 'AllProperties'
                            or (base == 'Default' and uri in default))
        return '<t:Folder>%s</t:Folder>' % ''.join(x for uri, x in fields if keep(uri))

    def message_xml(self, m, shape):
        base, extra = shape
        ctype, content = m.body()
        sent, atts = iso(m.sent()), m.attachments()
        to, cc, bcc, frm = m.addresses('To'), m.addresses('Cc'), m.addresses('Bcc'), m.addresses('From')
        att_xml = ''.join(
            '<t:FileAttachment><t:AttachmentId Id=%s/><t:Name>%s</t:Name><t:ContentType>%s</t:ContentType>%s'
            '<t:Size>%d</t:Size><t:LastModifiedTime>%s</t:LastModifiedTime><t:IsInline>%s</t:IsInline>'
            '<t:IsContactPhoto>false</t:IsContactPhoto></t:FileAttachment>'
            % (quoteattr(i), escape(p.get_filename() or 'attachment'), escape(p.get_content_type()),
               ('<t:ContentId>%s</t:ContentId>' % escape(p['Content-ID'].strip('<>'))) if p['Content-ID'] else '',
               len(p.get_payload(decode=True) or b''), iso(m.modified), str(p.get_content_disposition() == 'inline').lower())
            for i, p in atts)
        fields = [
            ('item:MimeContent', '<t:MimeContent CharacterSet="UTF-8">%s</t:MimeContent>' % base64.b64encode(m.mime()).decode()),
            ('item:ItemId', '<t:ItemId Id=%s ChangeKey=%s/>' % (quoteattr(m.ews_id), quoteattr(change_key(m)))),
            ('item:ParentFolderId', '<t:ParentFolderId Id=%s ChangeKey=%s/>' % (quoteattr(m.folder.id), quoteattr(change_key(m.folder)))),
            ('item:ItemClass', '<t:ItemClass>IPM.Note</t:ItemClass>'),
            ('item:Subject', '<t:Subject>%s</t:Subject>' % escape(m.subject())),
            ('item:Sensitivity', '<t:Sensitivity>Normal</t:Sensitivity>'),
            ('item:Body', '<t:Body BodyType="%s">%s</t:Body>' % ('HTML' if ctype == 'html' else 'Text', escape(content))),
            ('item:Attachments', '<t:Attachments>%s</t:Attachments>' % att_xml if atts else ''),
            ('item:DateTimeReceived', '<t:DateTimeReceived>%s</t:DateTimeReceived>' % sent),
            ('item:Size', '<t:Size>%d</t:Size>' % len(m.mime())),
            ('item:Importance', '<t:Importance>Normal</t:Importance>'),
            ('item:IsSubmitted', '<t:IsSubmitted>false</t:IsSubmitted>'),
            ('item:IsDraft', '<t:IsDraft>false</t:IsDraft>'),
            ('item:DateTimeSent', '<t:DateTimeSent>%s</t:DateTimeSent>' % sent),
            ('item:DateTimeCreated', '<t:DateTimeCreated>%s</t:DateTimeCreated>' % iso(m.created)),
            ('item:DisplayCc', '<t:DisplayCc>%s</t:DisplayCc>' % escape('; '.join(n or a for n, a in cc))),
            ('item:DisplayTo', '<t:DisplayTo>%s</t:DisplayTo>' % escape('; '.join(n or a for n, a in to))),
            ('item:HasAttachments', '<t:HasAttachments>%s</t:HasAttachments>' % str(bool(atts)).lower()),
            ('item:LastModifiedTime', '<t:LastModifiedTime>%s</t:LastModifiedTime>' % iso(m.modified)),
            ('message:Sender', wrapped('Sender', frm[:1], self.tenant)),
            ('message:ToRecipients', wrapped('ToRecipients', to, self.tenant)),
            ('message:CcRecipients', wrapped('CcRecipients', cc, self.tenant)),
            ('message:BccRecipients', wrapped('BccRecipients', bcc, self.tenant)),
            ('message:IsReadReceiptRequested', '<t:IsReadReceiptRequested>false</t:IsReadReceiptRequested>'),
            ('message:IsDeliveryReceiptRequested', '<t:IsDeliveryReceiptRequested>false</t:IsDeliveryReceiptRequested>'),
            ('message:ConversationTopic', '<t:ConversationTopic>%s</t:ConversationTopic>' % escape(m.subject())),
            ('message:From', wrapped('From', frm[:1], self.tenant)),
            ('message:InternetMessageId', '<t:InternetMessageId>%s</t:InternetMessageId>' % escape(str(m.msg.get('Message-ID', '')))),
            ('message:IsRead', '<t:IsRead>%s</t:IsRead>' % str(m.is_read).lower()),
        ]
        keep = lambda uri: (uri == 'item:ItemId' or uri in extra
                            or (base in ('AllProperties', 'Default') and uri != 'item:MimeContent'))
        return '<t:Message>%s</t:Message>' % ''.join(x for uri, x in fields if keep(uri))

    # ---- operations: each yields one response-message body (or an EwsError) per requested object
    def find_folder(self, op, principal):
        shape = self.requested(op.find(q(M, 'FolderShape')))
        deep = op.get('Traversal', 'Shallow') == 'Deep'
        view = op.find(q(M, 'IndexedPageFolderView'))
        offset = int(view.get('Offset', '0')) if view is not None else 0
        limit = int(view.get('MaxEntriesReturned', '2147483647')) if view is not None else 2147483647
        for el in op.find(q(M, 'ParentFolderIds')):
            try:
                parent = self.folder(el, principal)
            except EwsError as e:
                yield e
                continue
            found = list(parent.descendants()) if deep else list(parent.children)
            page = found[offset:offset + limit]
            yield ('<m:RootFolder IndexedPagingOffset="%d" TotalItemsInView="%d" IncludesLastItemInRange="%s">'
                   '<t:Folders>%s</t:Folders></m:RootFolder>'
                   % (offset + len(page), len(found), str(offset + len(page) >= len(found)).lower(),
                      ''.join(self.folder_xml(f, shape) for f in page)))

    def get_folder(self, op, principal):
        shape = self.requested(op.find(q(M, 'FolderShape')))
        for el in op.find(q(M, 'FolderIds')):
            try:
                yield '<m:Folders>%s</m:Folders>' % self.folder_xml(self.folder(el, principal), shape)
            except EwsError as e:
                yield e

    def create_folder(self, op, principal):
        try:
            parent = self.folder(op.find(q(M, 'ParentFolderId'))[0], principal)
        except EwsError as e:
            yield e
            return
        for el in op.find(q(M, 'Folders')):
            name = text(el, q(T, 'DisplayName'), '')
            if not name:
                yield EwsError('ErrorInvalidFolderName', 'The folder name is invalid.')
            elif parent.child(name) is not None:
                yield EwsError('ErrorFolderExists', 'A folder with the specified name already exists.')
            else:
                f = Folder(parent.user, b64id('AAMkAGF', 'folder', parent.id, 'new', name), name, parent, parent.store)
                yield '<m:Folders><t:Folder><t:FolderId Id=%s ChangeKey=%s/></t:Folder></m:Folders>' % (
                    quoteattr(f.id), quoteattr(change_key(f)))

    def get_item(self, op, principal):
        shape = self.requested(op.find(q(M, 'ItemShape')))
        for el in op.find(q(M, 'ItemIds')):
            m = self.tenant.messages_ews.get(el.get('Id', ''))
            if m is None:
                yield EwsError('ErrorItemNotFound', 'The specified object was not found in the store.')
            elif principal is not None and not m.user.matches(principal):
                yield EwsError('ErrorAccessDenied', 'Access is denied. Check credentials and try again.')
            else:
                yield '<m:Items>%s</m:Items>' % self.message_xml(m, shape)

    def create_item(self, op, principal):
        disposition = op.get('MessageDisposition', 'SaveOnly')
        target = op.find(q(M, 'SavedItemFolderId'))
        for el in op.find(q(M, 'Items')):
            try:
                mime = text(el, q(T, 'MimeContent'))
                if disposition != 'SaveOnly' or el.tag != q(T, 'Message') or target is None or not mime:
                    raise EwsError('ErrorInvalidOperation', 'Only saving a message from its MIME content into a folder is supported.')
                folder = self.folder(target[0], principal)
                user = folder.user
                m = Message(user, folder, user.upn + '\x1fcreated\x1f' + folder.id + '\x1f' + user.next_seq(), base64.b64decode(mime), now())
                yield '<m:Items><t:Message><t:ItemId Id=%s ChangeKey=%s/></t:Message></m:Items>' % (
                    quoteattr(m.ews_id), quoteattr(change_key(m)))
            except EwsError as e:
                yield e
