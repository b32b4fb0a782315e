-- Sample data for one station. onoff stays 'off': the app's activation check holds.
INSERT INTO facebookapps VALUES (1, '104711223344556');
INSERT INTO twitterapps VALUES (1, 'witfTwitterKey', 'witfTwitterSecret', 'WITF Radio');
INSERT INTO apps VALUES (1, 'com.talvetix.WITF', 'android', 'off', '', 'witf-localytics-key', 'Stream,Nav,Panel', 'no', 1, 1,
	'WITF plays the music of the valley, day and night.', 'http://feeds.example/ads/banner.html', 'dalvonia-zone', '5', '33107', 'WITFFM');

INSERT INTO streams VALUES (1, 1, 'WITF Live', 'main_1.png', 'http://stream.example/playlists/witf.pls', '0', '', '0', '0',
	'http://feeds.example/feeds/preroll.xml', '0');
INSERT INTO streams VALUES (2, 1, 'WITF Two', 'load', 'http://stream.example/playlists/two.m3u', '0', 'http://stream.example/playlists/two-hq.m3u', '0', '1', '', '');

INSERT INTO navitems VALUES (1, 1, 0, 'Listen', 'hom', '100', '', '0', 0);
INSERT INTO navitems VALUES (2, 1, 0, 'Alarm', 'ala', '101', '', '0', 0);
INSERT INTO navitems VALUES (3, 1, 0, 'Website', 'web', '103', 'http://www.station.example/', '1', 0);
INSERT INTO navitems VALUES (4, 1, 0, 'Info', 'inf', '104', 'http://feeds.example/img/share.png', '0', 0);
INSERT INTO navitems VALUES (5, 1, 0, 'News', 'blo', '105', 'http://feeds.example/feeds/blog.xml', '0', 0);
INSERT INTO navitems VALUES (6, 1, 0, 'Podcasts', 'pod', '106', 'http://feeds.example/feeds/podcast.xml', '0', 0);
INSERT INTO navitems VALUES (7, 1, 0, 'Videos', 'vid', '107', 'http://feeds.example/feeds/video.xml', '0', 0);
INSERT INTO navitems VALUES (8, 1, 0, 'Call', 'pho', '108', '5550100', '0', 0);
INSERT INTO navitems VALUES (9, 1, 0, 'Email', 'ema', '109', 'studio@station.example', '0', 0);
INSERT INTO navitems VALUES (10, 1, 0, 'Text', 'sms', '110', '5550101', '0', 0);
INSERT INTO navitems VALUES (11, 1, 0, 'Schedule', 'sch', '111', 'http://feeds.example/feeds/schedule.xml', '0', 0);
INSERT INTO navitems VALUES (12, 1, 0, 'Community', 'tow', '113', 'http://www.station.example/community', '0', 0);
INSERT INTO navitems VALUES (13, 1, 0, 'Voice\nMessage', 'mic', '114', 'voice@station.example', '0', 0);
INSERT INTO navitems VALUES (14, 1, 0, 'YouTube', 'you', '117', 'http://feeds.example/feeds/youtube.xml', '0', 0);
INSERT INTO navitems VALUES (15, 1, 0, 'Share Song', 'sha', '119', '', '0', 0);
INSERT INTO navitems VALUES (16, 1, 0, 'More', 'mor', '201', '', '0', 0);
INSERT INTO navitems VALUES (17, 1, 0, 'Quit', 'qui', '500', '', '0', 0);
-- items of the landing page "More": root_id is its navitem_id
INSERT INTO navitems VALUES (18, 1, 16, 'About Us', '', '103', 'http://www.station.example/about', '0', 0);
INSERT INTO navitems VALUES (19, 1, 16, 'Email the DJ', '', '109', 'dj@station.example', '0', 0);
INSERT INTO navitems VALUES (20, 1, 16, 'Request Line', '', '108', '5550102', '0', 0);
INSERT INTO navitems VALUES (21, 1, 16, 'Station Blog', '', '105', 'http://feeds.example/feeds/blog-alt.xml', '0', 1);
INSERT INTO navitems VALUES (22, 1, 16, 'Interviews', '', '106', 'http://feeds.example/feeds/podcast-alt.xml', '0', 3);
INSERT INTO navitems VALUES (23, 1, 16, 'Studio Sessions', '', '107', 'http://feeds.example/feeds/video-alt.xml', '0', 2);
INSERT INTO navitems VALUES (24, 1, 16, 'Weekend', '', '111', 'http://feeds.example/feeds/schedule-alt.xml', '0', 4);

INSERT INTO infoitems VALUES (1, 1, 'Visit our website', '201', 'http://www.station.example/');
INSERT INTO infoitems VALUES (2, 1, 'Email us', '202', 'info@station.example');
INSERT INTO infoitems VALUES (3, 1, 'Call the studio', '203', '5550100');
INSERT INTO infoitems VALUES (4, 1, 'Text the studio', '204', '5550101');
INSERT INTO infoitems VALUES (5, 1, 'Thanks for listening!', '205', '');
INSERT INTO infoitems VALUES (6, 1, 'Open in your browser', '211', 'http://www.station.example/listen');
INSERT INTO infoitems VALUES (7, 1, 'Share image', '221', 'http://feeds.example/img/share.png');

INSERT INTO panels VALUES (1, 1, 'http://feeds.example/img/panel1.png', 'http://www.station.example/events', '0');
INSERT INTO panels VALUES (2, 1, 'http://feeds.example/img/panel2.png', 'http://www.station.example/members', '1');
INSERT INTO panels VALUES (3, 1, 'http://feeds.example/img/panel3.png', 'http://www.station.example/concerts', '0');

-- tag names of feeds whose elements differ from the defaults, '+'-joined in the order the app reads them
INSERT INTO nodes VALUES (1, 'blog', 'post+headline+posted+writer+url');
INSERT INTO nodes VALUES (2, 'video', 'clip+name+aired+src+unused+movie');
INSERT INTO nodes VALUES (3, 'podcast', 'episode+name+aired+summary+href+unused+audio');
INSERT INTO nodes VALUES (4, 'schedule', 'slot+program+day+hour+page+subject');
