' Windows failover cluster performance counters for the agent's Windows cluster monitor.
' Usage: cscript //nologo wincluster_perf.vbs CODE [HOST [USER PASSWORD]]
' CODE: 0 all, 1 NetReconnections, 2 MulticastRequestReply, 3 ResourceControlManager, 4 ResourceTypeStat, 5 NetworkMessages
' Prints one JSON object: {"ClusterPerformance":{...}} for 0, {"<Name>":...} otherwise, {"ErrorMsg":"..."} on failure.
Option Explicit
On Error Resume Next

Dim code, host, svc
code = "0" : host = "."
If WScript.Arguments.Count > 0 Then code = WScript.Arguments(0)
If WScript.Arguments.Count > 1 Then host = WScript.Arguments(1)
If WScript.Arguments.Count > 3 And host <> "." Then
    Set svc = CreateObject("WbemScripting.SWbemLocator").ConnectServer(host, "root\cimv2", WScript.Arguments(2), WScript.Arguments(3))
Else
    Set svc = GetObject("winmgmts:{impersonationLevel=impersonate}!\\" & host & "\root\cimv2")
End If
If Err.Number <> 0 Then Fail

Function Esc(v)
    If IsNull(v) Or IsEmpty(v) Then Esc = "" : Exit Function
    Esc = Replace(Replace(CStr(v), "\", "\\"), """", "\""")
End Function

Sub Fail
    WScript.Echo "{""ErrorMsg"":""" & Esc(Err.Description) & """}"
    WScript.Quit 1
End Sub

' Every property of a formatted performance counter instance except the WMI bookkeeping ones
Function Obj(item)
    Dim p, s
    s = ""
    For Each p In item.Properties_
        If InStr("Caption,Description,Frequency_Object,Frequency_PerfTime,Frequency_Sys100NS,Timestamp_Object,Timestamp_PerfTime,Timestamp_Sys100NS", p.Name) = 0 Then
            If s <> "" Then s = s & ","
            s = s & """" & p.Name & """:""" & Esc(p.Value) & """"
        End If
    Next
    Obj = "{" & s & "}"
End Function

Function Rows(cls)
    Dim item, s
    s = ""
    For Each item In svc.ExecQuery("SELECT * FROM " & cls)
        If s <> "" Then s = s & ","
        s = s & Obj(item)
    Next
    If Err.Number <> 0 Then Fail
    Rows = "[" & s & "]"
End Function

Function One(cls)
    Dim item
    One = "{}"
    For Each item In svc.ExecQuery("SELECT * FROM " & cls)
        One = Obj(item)
    Next
    If Err.Number <> 0 Then Fail
End Function

Dim netRC, mcRR, rcm, rts, nm
netRC = "Win32_PerfFormattedData_ClusterNetworkReconnections_ClusterNetworkReconnections"
mcRR = "Win32_PerfFormattedData_ClusterMulticastRequestReply_ClusterMulticastRequestReply"
rcm = "Win32_PerfFormattedData_ClusterResourceControlManager_ClusterResourceControlManager"
rts = "Win32_PerfFormattedData_ClusterResourceTypes_ClusterResourceTypes"
nm = "Win32_PerfFormattedData_ClusterNetworkMessages_ClusterNetworkMessages"

Select Case code
    Case "0"
        WScript.Echo "{""ClusterPerformance"":{""NetReconnections"":" & Rows(netRC) & ",""MulticastRequestReply"":" & One(mcRR) & _
            ",""ResourceControlManager"":" & One(rcm) & ",""ResourceTypeStat"":" & Rows(rts) & ",""NetworkMessages"":" & Rows(nm) & "}}"
    Case "1" : WScript.Echo "{""NetReconnections"":" & Rows(netRC) & "}"
    Case "2" : WScript.Echo "{""MulticastRequestReply"":" & One(mcRR) & "}"
    Case "3" : WScript.Echo "{""ResourceControlManager"":" & One(rcm) & "}"
    Case "4" : WScript.Echo "{""ResourceTypeStat"":" & Rows(rts) & "}"
    Case "5" : WScript.Echo "{""NetworkMessages"":" & Rows(nm) & "}"
    Case Else : WScript.Echo "{""ErrorMsg"":""Unknown code " & Esc(code) & """}"
End Select
