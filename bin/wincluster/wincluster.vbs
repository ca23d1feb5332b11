' Windows failover cluster inventory for the agent's Windows cluster monitor.
' Usage: cscript //nologo wincluster.vbs CODE [HOST [USER PASSWORD]]
' CODE: 0 all, 1 Cluster, 2 Networks, 3 Nodes, 4 Disk, 5 ResourceGroup, 6 Resources, 7 NetworkInterfaces
' Prints one JSON object: {"ClusterInventory":{...}} for 0, {"<Name>":...} otherwise, {"ErrorMsg":"..."} on failure.
Option Explicit
On Error Resume Next

Dim code, host, svc
code = "0" : host = "."
If WScript.Arguments.Count > 0 Then code = WScript.Arguments(0)
If WScript.Arguments.Count > 1 Then host = WScript.Arguments(1)
If WScript.Arguments.Count > 3 And host <> "." Then
    Set svc = CreateObject("WbemScripting.SWbemLocator").ConnectServer(host, "root\MSCluster", WScript.Arguments(2), WScript.Arguments(3))
Else
    Set svc = GetObject("winmgmts:{impersonationLevel=impersonate,authenticationLevel=pktPrivacy}!\\" & host & "\root\MSCluster")
End If
If Err.Number <> 0 Then Fail

Function Esc(v)
    If IsNull(v) Or IsEmpty(v) Then Esc = "" : Exit Function
    If IsArray(v) Then v = Join(v, ",")
    Esc = Replace(Replace(Replace(Replace(CStr(v), "\", "\\"), """", "\"""), vbCr, " "), vbLf, " ")
End Function

Sub Fail
    WScript.Echo "{""ErrorMsg"":""" & Esc(Err.Description) & """}"
    WScript.Quit 1
End Sub

Function Obj(item, props)
    Dim p, s
    s = ""
    For Each p In Split(props, ",")
        If s <> "" Then s = s & ","
        s = s & """" & p & """:""" & Esc(item.Properties_(p).Value) & """"
    Next
    Obj = "{" & s & "}"
End Function

Function Rows(cls, props)
    Dim item, s
    s = ""
    For Each item In svc.ExecQuery("SELECT * FROM " & cls)
        If s <> "" Then s = s & ","
        s = s & Obj(item, props)
    Next
    If Err.Number <> 0 Then Fail
    Rows = "[" & s & "]"
End Function

Function Cluster
    Dim item
    For Each item In svc.ExecQuery("SELECT * FROM MSCluster_Cluster")
        Cluster = Obj(item, "Name,Fqdn,QuorumType,QuorumPath,SharedVolumesRoot,MaxNumberOfNodes")
    Next
    If Err.Number <> 0 Then Fail
End Function

Function TotalDisk
    Dim item, total, free
    total = 0 : free = 0
    For Each item In svc.ExecQuery("SELECT * FROM MSCluster_DiskPartition")
        total = total + CDbl(item.TotalSize) : free = free + CDbl(item.FreeSpace)
    Next
    If Err.Number <> 0 Then Fail
    TotalDisk = "{""TotalDiskSizeMB"":""" & total & """,""TotalFreeSpaceMB"":""" & free & """,""TotalUsedSpaceMB"":""" & (total - free) & """}"
End Function

Dim nodes, nets, disks, groups
nodes = "Name,State,NodeWeight,DynamicWeight,BuildNumber,CSDVersion"
nets = "Name,State,Role,Address,AddressMask,Metric"
disks = "Path,VolumeLabel,FileSystem,TotalSize,FreeSpace"
groups = "Name,State,OwnerNode,PersistentState,AutoFailbackType"

Select Case code
    Case "0"
        WScript.Echo "{""ClusterInventory"":{""Cluster"":" & Cluster & ",""Nodes"":" & Rows("MSCluster_Node", nodes) & _
            ",""Networks"":" & Rows("MSCluster_Network", nets) & ",""Disk"":" & Rows("MSCluster_DiskPartition", disks) & _
            ",""TotalDisk"":" & TotalDisk & ",""ResourceGroup"":" & Rows("MSCluster_ResourceGroup", groups) & "}}"
    Case "1" : WScript.Echo "{""Cluster"":" & Cluster & "}"
    Case "2" : WScript.Echo "{""Networks"":" & Rows("MSCluster_Network", nets) & "}"
    Case "3" : WScript.Echo "{""Nodes"":" & Rows("MSCluster_Node", nodes) & "}"
    Case "4" : WScript.Echo "{""Disk"":" & Rows("MSCluster_DiskPartition", disks) & ",""TotalDisk"":" & TotalDisk & "}"
    Case "5" : WScript.Echo "{""ResourceGroup"":" & Rows("MSCluster_ResourceGroup", groups) & "}"
    Case "6" : WScript.Echo "{""Resources"":" & Rows("MSCluster_Resource", "Name,State,Type,OwnerGroup,OwnerNode") & "}"
    Case "7" : WScript.Echo "{""NetworkInterfaces"":" & Rows("MSCluster_NetworkInterface", "Name,State,Node,Network,Address") & "}"
    Case Else : WScript.Echo "{""ErrorMsg"":""Unknown code " & Esc(code) & """}"
End Select
