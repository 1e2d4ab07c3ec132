-- The POS database as the server reads and writes it (UCanAccess / MS Access SQL).
-- One sale is one apcshead row, open (no DateInvoiced) or invoiced, with its whole Order XML
-- (lines, tenders, customer) in OrderXml and its lines that carry money in apcsitem.
CREATE TABLE apcshead ([Key] COUNTER PRIMARY KEY, serverId TEXT(50), DateInvoiced DATETIME,
    ZTill TEXT(50), Znum LONG, InvoiceNumber LONG, OrderId TEXT(100), Total DOUBLE, OnlineStatus TEXT(50),
    ProcessStatus TEXT(50), LiveAccountingUpdated DATETIME, OrderXml MEMO);
CREATE TABLE apcsitem (headKey LONG, LineId LONG, ItemId TEXT(50), Quantity DOUBLE, Ext DOUBLE, Cost DOUBLE,
    ProcessStatus TEXT(50));
-- Tables the POS terminals own: columns are named after the fields of the POSDataObjects class.
CREATE TABLE items (code TEXT(50) PRIMARY KEY, description TEXT(255), alternateDescription TEXT(255), [type] TEXT(50),
    itemCategory TEXT(50), vatCode TEXT(20), accountingCode TEXT(50), accountingRef TEXT(50), salesAccount TEXT(50),
    price DOUBLE, price1 DOUBLE, price2 DOUBLE, price3 DOUBLE, price4 DOUBLE, price5 DOUBLE, [list] DOUBLE, cost DOUBLE,
    onHand DOUBLE, taxable YESNO, isAppetizer YESNO, noPartialQuantity YESNO, noDiscount YESNO, isStock YESNO,
    [scale] YESNO, inactive YESNO, imported YESNO, updated DATETIME);
CREATE TABLE customers (code TEXT(50) PRIMARY KEY, [first] TEXT(100), middle TEXT(100), [last] TEXT(100),
    companyName TEXT(100), contact TEXT(100), phone TEXT(50), fax TEXT(50), email TEXT(100), address1 TEXT(255),
    address2 TEXT(255), city TEXT(100), state TEXT(50), zip TEXT(20), country TEXT(50), note MEMO, deliveryNotes MEMO,
    [type] TEXT(50), taxCode TEXT(20), balance DOUBLE, creditLimit DOUBLE, discountPercent DOUBLE, uploaded YESNO);
CREATE TABLE users (id TEXT(50) PRIMARY KEY, [password] TEXT(50), [level] TEXT(50), till TEXT(50), access LONG,
    serverId LONG, isServer YESNO, isDriver YESNO);
CREATE TABLE tendercodes (code TEXT(20) PRIMARY KEY, description TEXT(100), tenderType TEXT(5), glAccount TEXT(50),
    altDescription TEXT(100));
CREATE TABLE tills (name TEXT(50) PRIMARY KEY, glDepartment TEXT(50), active YESNO);
CREATE TABLE resets (till TEXT(50), [sequence] LONG, [start] DATETIME, [end] DATETIME);
CREATE TABLE vatcodes (code TEXT(20) PRIMARY KEY, description TEXT(100), rate DOUBLE);
CREATE TABLE flexgroups (masterItemId TEXT(50) PRIMARY KEY, numSubGroups LONG, startDate DATETIME,
    endDate DATETIME, fromMinutes LONG, thruMinutes LONG, sunday YESNO, monday YESNO, tuesday YESNO,
    wednesday YESNO, thursday YESNO, friday YESNO, saturday YESNO);
CREATE TABLE flexgroupdetails (masterItemId TEXT(50), detailItemId TEXT(50), subGroup LONG, flexDetailPrice DOUBLE);
CREATE TABLE companysetup (siteName TEXT(100), country TEXT(20), salesTaxCode TEXT(20), vatGlAccount TEXT(50),
    tenderSummaryAcct TEXT(50), qbClassExports TEXT(50), companyName TEXT(100), companyAddress1 TEXT(255),
    companyAddress2 TEXT(255), companyCity TEXT(100), companyState TEXT(50), companyZip TEXT(20),
    printZeroFlexGroupItems YESNO);
CREATE TABLE posstations (id TEXT(50) PRIMARY KEY, name TEXT(100));
CREATE TABLE literals ([key] TEXT(255) PRIMARY KEY, [text] MEMO);
CREATE TABLE datachanges (objectType TEXT(50), objectId TEXT(50), fieldChanged TEXT(50), changedFrom TEXT(255),
    changedTo TEXT(255), changedBy TEXT(50), dateChanged DATETIME);
