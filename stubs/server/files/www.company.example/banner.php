<!DOCTYPE html>
<!-- Stand-in for the banner page the device list shows (DeviceListFragment): an empty page. -->
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"></head>
<body style="margin:0"></body></html>
