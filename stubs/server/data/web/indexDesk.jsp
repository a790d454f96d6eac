<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>书城</title></head>
<body>
<h1>书城</h1>
<ul>
<li><a href="http://www.pressportal.example:7001/web/news/1.html">上海世博会闭幕一周年回顾</a></li>
<li><a href="http://www.pressportal.example:7001/web/news/2.html">全国春季农业生产进展顺利</a></li>
<li><a href="http://www.pressportal.example:7001/web/news/3.html">电子阅读器市场持续升温</a></li>
</ul>
</body></html>
