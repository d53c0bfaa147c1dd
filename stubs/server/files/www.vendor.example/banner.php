<!DOCTYPE html>
<!-- Stand-in for the banner page the Java app's robot list shows (MainActivity): one link, which the
     app opens in its web view screen. -->
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"></head>
<body style="margin:0"><a href="https://www.vendor.example/app_document/">ELTADOR</a></body></html>
