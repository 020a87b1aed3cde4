<?php
// Stand-in for the alerts server: registers an alert sent by an app of the current version.
if ($_GET['versionApp'] !== (getenv('VERSION_APP') ?: '2021_V01')) {
    echo json_encode(['success' => '6']);
    return;
}
file_put_contents(__DIR__ . '/alertas.txt', "$_GET[app]: $_GET[mensaje]\n", FILE_APPEND);
echo json_encode(['success' => '1']);
