// Placeholder for the OM SDK service script that OmidManager injects into ad markup.
// The OMID library in this build is a stand-in that records sessions; it runs no script.
