[playlist]
NumberOfEntries=2
File1=http://feeds.example/audio/clip.mp3
Title1=WITF station ID
Length1=-1
File2=http://stream.example/live
Title2=WITF Live
Length2=-1
Version=2
