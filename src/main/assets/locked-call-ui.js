// Shows the caller and the call state the Java side renders, and sends the page's actions back.
window.callUi = {
  insets(top) { document.body.style.paddingTop = top + "px"; },
  render(state) {
    document.getElementById("state").textContent = state.accepted ? (state.ready ? "Идёт звонок" : "Соединение…") : "Входящий звонок";
    for (const name of ["muted", "speaker", "camera"]) {
      const button = document.querySelector("[data-state=" + name + "]");
      if (button) button.classList.toggle("on", !!state[name]);
    }
  }
};
const info = JSON.parse(Call.info() || "{}");
document.getElementById("caller").textContent = info.caller || "";
document.body.classList.toggle("dark", info.theme === "dark");
for (const button of document.querySelectorAll("button[data-action]")) {
  button.onclick = () => Call.action(button.dataset.action);
}
Call.uiReady();
