-- Tables of the station backend that query.php and getnodes.php read (column names as the app's queries write them)
CREATE TABLE facebookapps (fba_id INT PRIMARY KEY, fba_code VARCHAR(64));
CREATE TABLE twitterapps (twit_id INT PRIMARY KEY, twit_key VARCHAR(64), twit_secret VARCHAR(64), twit_providername VARCHAR(64));
CREATE TABLE apps (app_id INT PRIMARY KEY, bundle_id VARCHAR(128), apptype VARCHAR(16), onoff VARCHAR(8), panels_url VARCHAR(255),
	localytics VARCHAR(64), localytics_format VARCHAR(255), autostart VARCHAR(8), facebook INT, twitter INT, infotext VARCHAR(1024),
	ad_link VARCHAR(255), target VARCHAR(64), targetsetting VARCHAR(16), triton_siteid VARCHAR(32), triton_code VARCHAR(32));
CREATE TABLE streams (stream_id INT PRIMARY KEY, app_id INT, stream_name VARCHAR(64), main_image VARCHAR(64), lowUrl VARCHAR(255),
	lowRead VARCHAR(8), highUrl VARCHAR(255), highRead VARCHAR(8), albumArt VARCHAR(8), preroll VARCHAR(255), preroll_setting VARCHAR(8));
CREATE TABLE navitems (navitem_id INT PRIMARY KEY, app_id INT, root_id INT, navitem_name VARCHAR(64), image_name VARCHAR(16),
	function_value VARCHAR(8), action_value VARCHAR(255), use_altimage VARCHAR(4), nodes_id INT);
CREATE TABLE infoitems (infoitem_id INT PRIMARY KEY, app_id INT, infoitem_name VARCHAR(128), infoitem_function VARCHAR(8), infoitem_action VARCHAR(255));
CREATE TABLE panels (panel_id INT PRIMARY KEY, app_id INT, image_link VARCHAR(255), url_link VARCHAR(255), redirect VARCHAR(8));
CREATE TABLE nodes (nodes_id INT, table_name VARCHAR(16), tags VARCHAR(255), PRIMARY KEY (nodes_id, table_name));
