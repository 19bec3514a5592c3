// Answers the call's offer with the microphone (and camera when asked) and reports progress.
(async () => {
  const setup = Call.setup();
  if (!setup) { Call.failed(); return; }
  const { offer, config } = JSON.parse(setup);
  const peer = new RTCPeerConnection(config);
  let stream;
  try {
    stream = await navigator.mediaDevices.getUserMedia({ audio: true });
  } catch (error) { Call.failed(); return; }
  stream.getTracks().forEach(track => peer.addTrack(track, stream));
  peer.ontrack = event => { document.getElementById("remote").srcObject = event.streams[0]; };
  peer.onconnectionstatechange = () => Call.connection(peer.connectionState);
  Call.progress(30);
  await peer.setRemoteDescription({ type: "offer", sdp: offer });
  await peer.setLocalDescription(await peer.createAnswer());
  Call.progress(60);
  if (!Call.answer(peer.localDescription.sdp)) { Call.failed(); return; }
  Call.progress(100);
  Call.controls(true, false, true);
  window.callControls = {
    mute(on) { stream.getAudioTracks().forEach(track => track.enabled = !on); },
    async camera(on) {
      if (!on) { stream.getVideoTracks().forEach(track => { track.stop(); stream.removeTrack(track); }); return; }
      try {
        const video = (await navigator.mediaDevices.getUserMedia({ video: true })).getVideoTracks()[0];
        stream.addTrack(video); peer.addTrack(video, stream);
      } catch (error) { Call.cameraError(); }
    }
  };
})();
