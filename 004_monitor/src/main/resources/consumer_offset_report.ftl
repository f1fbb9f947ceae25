<html>
<head><meta charset="UTF-8"><title>${title}</title></head>
<body>
<h2>${title}</h2>
<p>Groups whose lag passes ${maxLag?c}:</p>
<#list lagGroups as group>
<h3>${group}</h3>
<table border="1">
    <tr><th>topic</th><th>partition</th><th>current offset</th><th>log end offset</th><th>lag</th></tr>
    <#list groupInfoMap[group] as info>
    <tr><td>${info.topic}</td><td>${info.partition?c}</td><td>${(info.currentOffset?c)!'null'}</td><td>${(info.logEndOffset?c)!'null'}</td><td>${info.lag?c}</td></tr>
    </#list>
</table>
</#list>
</body>
</html>
