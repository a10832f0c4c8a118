/*
 * simplepacketcapture_pcap: the capture program that SimplePacketCapture runs through su.
 *
 *   simplepacketcapture_pcap <interface> <log file>
 *
 * Captures live on the interface and, for each IPv4 packet, makes one line of seven fields:
 * source address, source port, source service, destination address, destination port,
 * destination service, protocol. It appends the line to the log file and sends it to the app's
 * Server, one connection a line. Runs until killed.
 */
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pcap.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define SERVER_IP "127.0.0.1"
#define SERVER_PORT 15432

static FILE *logfile;
static int header_length;

/* the service name of a port, or "-", copied out of the lookup's static buffer */
static void service(int port, const char *protocol, char *name, size_t size) {
	struct servent *s = port ? getservbyport(htons(port), protocol) : NULL;
	snprintf(name, size, "%s", s ? s->s_name : "-");
}

/* one connection a line; a refused one is skipped, as the app starts its server after us */
static void send_line(const char *line) {
	struct sockaddr_in addr;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) {
		return;
	}
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons(SERVER_PORT);
	inet_pton(AF_INET, SERVER_IP, &addr.sin_addr);
	if (connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0 && write(fd, line, strlen(line)) < 0) {
		perror("write");
	}
	close(fd);
}

static void packet(u_char *user, const struct pcap_pkthdr *h, const u_char *bytes) {
	const u_char *ip = bytes + header_length;
	int ihl, sport = 0, dport = 0;
	char src[INET_ADDRSTRLEN], dst[INET_ADDRSTRLEN], sname[64], dname[64], line[256];
	struct protoent *proto;
	const char *name = "-";

	if (h->caplen < header_length + 20 || (ip[0] >> 4) != 4) {
		return;
	}
	ihl = (ip[0] & 0x0f) * 4;
	/* ports only in the first fragment of a TCP or UDP packet */
	if ((ip[9] == IPPROTO_TCP || ip[9] == IPPROTO_UDP) && (((ip[6] & 0x1f) << 8) | ip[7]) == 0
			&& h->caplen >= header_length + ihl + 4) {
		sport = (ip[ihl] << 8) | ip[ihl + 1];
		dport = (ip[ihl + 2] << 8) | ip[ihl + 3];
	}
	proto = getprotobynumber(ip[9]);
	if (proto != NULL) {
		name = proto->p_name;
	}
	inet_ntop(AF_INET, ip + 12, src, sizeof src);
	inet_ntop(AF_INET, ip + 16, dst, sizeof dst);
	service(sport, name, sname, sizeof sname);
	service(dport, name, dname, sizeof dname);
	snprintf(line, sizeof line, "%s %d %s %s %d %s %s\n", src, sport, sname, dst, dport, dname, name);
	fputs(line, logfile);
	fflush(logfile);
	send_line(line);
}

int main(int argc, char *argv[]) {
	char errbuf[PCAP_ERRBUF_SIZE];
	struct bpf_program filter;
	pcap_t *p;

	if (argc != 3) {
		fprintf(stderr, "usage: %s <interface> <log file>\n", argv[0]);
		return 2;
	}
	logfile = fopen(argv[2], "w");
	if (logfile == NULL) {
		perror(argv[2]);
		return 1;
	}
	p = pcap_create(argv[1], errbuf);
	if (p == NULL || pcap_set_snaplen(p, 128) != 0 || pcap_set_immediate_mode(p, 1) != 0
			|| pcap_activate(p) < 0) {
		fprintf(stderr, "%s: %s\n", argv[1], p ? pcap_geterr(p) : errbuf);
		return 1;
	}
	switch (pcap_datalink(p)) {
	case DLT_EN10MB: header_length = 14; break;
	case DLT_LINUX_SLL: header_length = 16; break;
	case DLT_NULL: header_length = 4; break;
	default: header_length = 0; break;
	}
	if (pcap_compile(p, &filter, "ip", 1, PCAP_NETMASK_UNKNOWN) != 0 || pcap_setfilter(p, &filter) != 0) {
		fprintf(stderr, "%s: %s\n", argv[1], pcap_geterr(p));
		return 1;
	}
	pcap_loop(p, -1, packet, NULL);
	fprintf(stderr, "%s: %s\n", argv[1], pcap_geterr(p));
	return 1;
}
